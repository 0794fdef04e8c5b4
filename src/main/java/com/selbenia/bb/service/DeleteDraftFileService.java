/*
 * Background thread that removes the draft files for a list of photos: for each photo id, it
 * deletes the .max, .min and .raw files in the draft folder, skipping any that are missing or are
 * not regular files. Start it with start(); it passes over the list once and then ends.
 */
package com.selbenia.bb.service;

import com.selbenia.bb.model.Photo;
import com.selbenia.bb.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteDraftFileService extends Thread {

    private List<Photo> photoList;

    public DeleteDraftFileService(List<Photo> photoList) {
        // A null list becomes an empty one, so run simply does nothing.
        if (photoList != null) {
            this.photoList = photoList;
        } else {
            this.photoList = new ArrayList<>();
        }
    }

    @Override
    public void run() {
        for (Photo photo : photoList) {
            File maxFile = new File(FileUtils.DRAFT_PATH + photo.getId() + ".max");
            File minFile = new File(FileUtils.DRAFT_PATH + photo.getId() + ".min");
            File rawFile = new File(FileUtils.DRAFT_PATH + photo.getId() + ".raw");
            if (maxFile.isFile() && maxFile.exists()) {
                maxFile.delete();
                // Each deletion is logged without checking whether delete actually succeeded.
                System.out.println("删除大文件：" + maxFile.getAbsolutePath());
            }
            if (minFile.isFile() && minFile.exists()) {
                minFile.delete();
                System.out.println("删除小文件：" + minFile.getAbsolutePath());
            }
            if (rawFile.isFile() && rawFile.exists()) {
                rawFile.delete();
                System.out.println("删除文件：" + rawFile.getAbsolutePath());
            }
        }
    }

}
