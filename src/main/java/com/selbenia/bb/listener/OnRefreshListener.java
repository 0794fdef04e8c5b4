/*
 * Refresh callback, with an int that says which action was requested.
 */
package com.selbenia.bb.listener;

public interface OnRefreshListener {
    void refresh(int action);
}
