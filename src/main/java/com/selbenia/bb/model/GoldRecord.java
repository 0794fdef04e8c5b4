package com.selbenia.bb.model;

/**
 * One coin record; coin is negative when spent.
 */
public class GoldRecord {

    private String id;

    private String title;

    private int coin;

    private long time;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCoin() {
        return coin;
    }

    public long getTime() {
        return time;
    }
}
