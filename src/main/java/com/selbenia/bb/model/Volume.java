package com.selbenia.bb.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo paths of one day; date "system" marks the add tile.
 */
public class Volume {

    private String date;

    private List<String> paths = new ArrayList<>();

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<String> getPaths() {
        return paths;
    }
}
