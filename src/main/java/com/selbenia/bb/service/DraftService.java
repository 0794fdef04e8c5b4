/*
 * Keeps the draft posts in memory, loads them once from the stored drafts JSON, and writes the
 * whole list back after every save, delete or clean. The newest draft sits at index 0. Removing
 * drafts also starts DeleteDraftFileService threads for their photos, and those threads finish on
 * their own.
 */
package com.selbenia.bb.service;

import com.google.gson.reflect.TypeToken;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.model.Post;
import com.selbenia.bb.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class DraftService {

    private List<Post> postList;

    public DraftService() {
        postList = GsonUtils.deserialize("drafts", new TypeToken<List<Post>>(){}.getType());
        if (postList == null) {
            postList = new ArrayList<>();
        }
    }

    public int count() {
        return postList.size();
    }

    /**
     * Returns the live list, so changes made by a caller show up here but are only stored on the
     * next save, delete or clean.
     */
    public List<Post> list() {
        return postList;
    }

    public void save(Post post) {
        System.out.println(GsonUtils.toJson(postList));
        // A draft with the same id is removed before the post is inserted at the front; for
        // example, resaving the third draft moves it to index 0 and leaves count unchanged.
        for (int i = 0;i < postList.size();i++) {
            if (postList.get(i).getId().equals(post.getId())) {
                postList.remove(i);
                break;
            }
        }
        postList.add(0,post);
        System.out.println(GsonUtils.toJson(postList));
        GsonUtils.serialize("drafts",postList);
    }

    public void delete(String pid) {
        for (int i = 0;i < postList.size();i++) {
            Post post = postList.get(i);
            if (post.getId().equals(pid)) {
                // The photo list is handed to the deleting thread before the draft is removed, so
                // its files are cleaned up even though the post is gone from the list.
                List<Photo> list = postList.get(i).getPhotos();
                new DeleteDraftFileService(list).start();
                postList.remove(i);
                break;
            }
        }
        GsonUtils.serialize("drafts",postList);
    }

    public void clean() {
        for (Post p : postList) {
            new DeleteDraftFileService(p.getPhotos()).start();
        }
        postList.clear();
        GsonUtils.serialize("drafts",postList);
    }

}
