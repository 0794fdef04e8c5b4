package com.selbenia.bb.model;

public class Comment {

    private String id;

    private String sender;

    /**
     * Null for a top-level comment.
     */
    private String recipient;

    private String content;

    /**
     * 1 when written by the current user.
     */
    private int owner;

    public String getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getContent() {
        return content;
    }

    public int getOwner() {
        return owner;
    }
}
