/*
 * A phone contact that can travel in Intents as a Parcelable, with a check flag the rest of the
 * model sets and reads. The Parcel constructor and writeToParcel must handle the fields in the
 * same order: id, username and character as strings, state as an int, then check.
 */
package com.selbenia.bb.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone contact: id is the number, character its initial letter "A".."Z" or "#".
 */
public class User implements Parcelable {

    private String id;

    private String username;

    private String character;

    private int state;

    private boolean check;

    public User() {
    }

    /**
     * Mirrors writeToParcel field for field; reordering either method alone would give each field
     * a neighbour's value.
     */
    protected User(Parcel in) {
        id = in.readString();
        username = in.readString();
        character = in.readString();
        state = in.readInt();
        // Parcel has no boolean write here, so check travels as one byte: writeToParcel writes 1
        // for true and 0 for false, and any non-zero byte reads back as true.
        check = in.readByte() != 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(character);
        dest.writeInt(state);
        dest.writeByte((byte) (check ? 1 : 0));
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

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
