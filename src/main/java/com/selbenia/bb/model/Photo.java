/*
 * Holds one photo of a diary day and passes it between screens as a Parcelable. writeToParcel
 * writes the six fields in a fixed order and the Parcel constructor reads them back in that order,
 * with CREATOR rebuilding instances. The setters let a photo be built locally before it is
 * parceled or posted.
 */
package com.selbenia.bb.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a diary day. path is the local file and is sent along in /diary/post.
 */
public class Photo implements Parcelable {

    private String id;

    private String uid;

    private String username;

    private String note;

    /**
     * Milliseconds.
     */
    private long time;

    private String path;

    public Photo() {
    }

    /**
     * Reads must follow writeToParcel exactly in order and type, or every later field shifts.
     */
    protected Photo(Parcel in) {
        id = in.readString();
        uid = in.readString();
        username = in.readString();
        note = in.readString();
        // Read as a long to match writeLong, keeping full millisecond values.
        time = in.readLong();
        path = in.readString();
    }

    /**
     * Android finds this static field by name to recreate Photo objects and arrays from a Parcel.
     */
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay identical to the reads in the Parcel constructor.
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(username);
        dest.writeString(note);
        dest.writeLong(time);
        dest.writeString(path);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
