/*
 * Holds one phone-credit exchange as read-only fields; FeeExchangeAdapter shows the fee in yuan,
 * state 1 as done and the time through DateUtils.toTime.
 */
package com.selbenia.bb.model;

/**
 * One phone-credit exchange; state 0 pending, 1 done.
 */
public class Exchange {

    private String id;

    private String phone;

    private int fee;

    private int state;

    private long time;

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public int getFee() {
        return fee;
    }

    public int getState() {
        return state;
    }

    public long getTime() {
        return time;
    }
}
