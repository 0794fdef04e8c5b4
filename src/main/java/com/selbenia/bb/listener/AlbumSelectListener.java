/*
 * Album callback: select and cancel each receive an image path and return a boolean.
 */
package com.selbenia.bb.listener;

public interface AlbumSelectListener {
    boolean select(String path, String isPng);
    boolean cancel(String path);
}
