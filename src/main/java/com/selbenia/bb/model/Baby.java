/*
 * Holds one baby's data and lets it cross screens as a Parcelable. writeToParcel writes the ten
 * fields in a fixed order and the Parcel constructor reads them back in that same order, with
 * CREATOR as the entry point Android uses to rebuild it. Only id, username, sex and birthday have
 * setters.
 */
package com.selbenia.bb.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A baby as /baby/list and /baby/get send it; passed between screens as the "baby" extra.
 */
public class Baby implements Parcelable {

    /**
     * Used elsewhere as the key for the baby's avatar image.
     */
    private String id;

    private String username;

    /**
     * 0 boy, 1 girl.
     */
    private int sex;

    /**
     * yyyyMMdd
     */
    private String birthday;

    /**
     * In this class owner, post, follow, role, photo and family are assigned only by the Parcel
     * constructor.
     */
    private int owner;

    private int post;

    private int follow;

    private String role;

    private int photo;

    private int family;

    public Baby() {
    }

    /**
     * Reads must match writeToParcel in type and order; any change to one must be made to the
     * other, or fields shift into the wrong slots.
     */
    protected Baby(Parcel in) {
        id = in.readString();
        username = in.readString();
        sex = in.readInt();
        birthday = in.readString();
        owner = in.readInt();
        post = in.readInt();
        follow = in.readInt();
        role = in.readString();
        photo = in.readInt();
        family = in.readInt();
    }

    /**
     * Android looks up this exact static field by name to rebuild a Baby from a Parcel.
     */
    public static final Creator<Baby> CREATOR = new Creator<Baby>() {
        @Override
        public Baby createFromParcel(Parcel in) {
            return new Baby(in);
        }

        @Override
        public Baby[] newArray(int size) {
            return new Baby[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay identical to the reads in the Parcel constructor.
        dest.writeString(id);
        dest.writeString(username);
        dest.writeInt(sex);
        dest.writeString(birthday);
        dest.writeInt(owner);
        dest.writeInt(post);
        dest.writeInt(follow);
        dest.writeString(role);
        dest.writeInt(photo);
        dest.writeInt(family);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getOwner() {
        return owner;
    }

    public int getPost() {
        return post;
    }

    public int getFollow() {
        return follow;
    }

    public String getRole() {
        return role;
    }

    public int getPhoto() {
        return photo;
    }

    public int getFamily() {
        return family;
    }
}
