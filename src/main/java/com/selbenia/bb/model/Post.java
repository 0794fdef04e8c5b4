package com.selbenia.bb.model;

import java.util.List;
import java.util.Set;

/**
 * One diary day of one baby; also a local draft (id, time, bid, username, photos, date).
 */
public class Post {

    private String id;

    private String bid;

    private String username;

    /**
     * yyyyMMdd, kept primitive so putExtra stores an int.
     */
    private int date;

    private long time;

    private String content;

    private int like;

    private Set<String> likers;

    private List<Comment> comments;

    /**
     * Always an ArrayList (Gson's list, or the caller's), as callers cast it for Intent extras.
     */
    private List<Photo> photos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public Set<String> getLikers() {
        return likers;
    }

    public void setLikers(Set<String> likers) {
        this.likers = likers;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }
}
