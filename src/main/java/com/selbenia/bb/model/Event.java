/*
 * Plain data holder with two int fields, message and notice, and a set of upload strings, with
 * only getters and setters.
 */
package com.selbenia.bb.model;

import java.util.Set;

public class Event {

    private int message;

    private int notice;

    private Set<String> uploads;

    public int getMessage() {
        return message;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public int getNotice() {
        return notice;
    }

    public void setNotice(int notice) {
        this.notice = notice;
    }

    public Set<String> getUploads() {
        return uploads;
    }

    /**
     * Stores the caller's set reference, so the caller's later changes to that set show up here.
     */
    public void setUploads(Set<String> uploads) {
        this.uploads = uploads;
    }
}
