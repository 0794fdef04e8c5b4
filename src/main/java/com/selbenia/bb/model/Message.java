/*
 * Holds one activity notice as read-only fields, with getters and no setters or logic of its own.
 */
package com.selbenia.bb.model;

/**
 * An activity notice ("动态"). type: 0 uploaded photos, 1 liked, 2 commented, 3 replied.
 */
public class Message {

    private String id;

    private String uid;

    private String sender;

    /**
     * Nothing here checks type against the values listed on the class; any int is kept as it came.
     */
    private int type;

    private String recipient;

    private String comment;

    /**
     * A long like the other models' times; no unit is fixed in this class.
     */
    private long time;

    private String pid;

    private String did;

    private String bid;

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getSender() {
        return sender;
    }

    public int getType() {
        return type;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getComment() {
        return comment;
    }

    public long getTime() {
        return time;
    }

    public String getPid() {
        return pid;
    }

    public String getDid() {
        return did;
    }

    public String getBid() {
        return bid;
    }
}
