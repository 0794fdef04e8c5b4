/*
 * Holds one system notice read-only; AdviceAdapter shows its title, content and time, formatting
 * the time with DateUtils.toString.
 */
package com.selbenia.bb.model;

/**
 * A system notice ("系统").
 */
public class Notice {

    private String id;

    private String title;

    private String content;

    private long time;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
