/*
 * Declares one call for clearing a holder's bound content before reuse.
 */
package com.selbenia.bb.adapter;

public interface RecycleHolder {
    public void recycle();
}
