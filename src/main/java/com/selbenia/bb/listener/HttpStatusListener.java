/*
 * Callback that receives the result of a request as one string.
 */
package com.selbenia.bb.listener;

public interface HttpStatusListener {
    void onResponse(String result);
}
