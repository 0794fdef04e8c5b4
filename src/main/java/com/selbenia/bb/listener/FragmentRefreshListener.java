/*
 * Callback that lets callers ask an implementer to refresh, refresh posts or scroll to the top.
 */
package com.selbenia.bb.listener;

public interface FragmentRefreshListener {

    void refresh();

    void refreshPost();

    void scrollTop();

}
