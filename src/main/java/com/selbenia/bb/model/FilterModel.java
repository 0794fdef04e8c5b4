/*
 * Pairs an int source id with an effect name; the constructor sets both, and each has a plain
 * setter to change it later.
 */
package com.selbenia.bb.model;

public class FilterModel {

    private int sourceId;
    private String effectName;

    public FilterModel(int sourceId, String effectName) {
        this.sourceId = sourceId;
        this.effectName = effectName;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public String getEffectName() {
        return effectName;
    }

    public void setEffectName(String effectName) {
        this.effectName = effectName;
    }
}
