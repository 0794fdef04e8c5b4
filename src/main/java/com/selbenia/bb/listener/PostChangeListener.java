/*
 * Callback for changes to a set of posts: inserting one or many, appending, deleting, updating and
 * redrawing the view.
 */
package com.selbenia.bb.listener;

import com.selbenia.bb.model.Post;

import java.util.List;

public interface PostChangeListener {
    void insertPost(Post post);
    void insertPost(List<Post> postList);
    void appendPost(List<Post> postList);
    void delete(Post post);
    void updatePost(Post post);
    void refreshView();
}
