/*
 * Carries one family member's record between Android components as a Parcelable. writeToParcel
 * flattens the fields and the Parcel constructor rebuilds them, so both must handle the same
 * fields in the same order: the five strings first, then the four ints. A field added to one
 * method and not the other shifts every later read.
 */
package com.selbenia.bb.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a baby's family (fid). From /family/list the username field carries the role.
 */
public class Relation implements Parcelable {

    private String id;

    private String uid;

    private String username;

    private String bid;

    private String role;

    private int owner;

    private int post;

    private int follow;

    private int state;

    public Relation() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: strings id, uid, username, bid and role,
     * then ints owner, post, follow and state. A null string written by writeString comes back as
     * null from readString.
     */
    protected Relation(Parcel in) {
        id = in.readString();
        uid = in.readString();
        username = in.readString();
        bid = in.readString();
        role = in.readString();
        owner = in.readInt();
        post = in.readInt();
        follow = in.readInt();
        state = in.readInt();
    }

    /**
     * Parcel and Intent extras use this to rebuild instances; newArray lets a typed Relation array
     * be unparceled.
     */
    public static final Creator<Relation> CREATOR = new Creator<Relation>() {
        @Override
        public Relation createFromParcel(Parcel in) {
            return new Relation(in);
        }

        @Override
        public Relation[] newArray(int size) {
            return new Relation[size];
        }
    };

    @Override
    public int describeContents() {
        // No field is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(username);
        dest.writeString(bid);
        dest.writeString(role);
        dest.writeInt(owner);
        dest.writeInt(post);
        dest.writeInt(follow);
        dest.writeInt(state);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getPost() {
        return post;
    }

    public void setPost(int post) {
        this.post = post;
    }

    public int getFollow() {
        return follow;
    }

    public void setFollow(int follow) {
        this.follow = follow;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
