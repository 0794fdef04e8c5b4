/*
 * Background thread that deletes photo files from the temp folder; a photo is handled only when
 * its path contains the temp path and that path is an existing regular file.
 */
package com.selbenia.bb.service;

import com.selbenia.bb.model.Photo;
import com.selbenia.bb.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 删除临时文件服务
 */
public class DeleteTempFileService extends Thread {

    private List<Photo> photoList;

    public DeleteTempFileService(List<Photo> photoList) {
        // A null list becomes an empty one, so run does nothing.
        if (photoList != null) {
            this.photoList = photoList;
        } else {
            this.photoList = new ArrayList<>();
        }
    }

    @Override
    public void run() {
        for (Photo photo : photoList) {
            if (photo.getPath().contains(FileUtils.TEMP_PATH)) {
                File file = new File(photo.getPath());
                if (file.isFile() && file.exists()) {
                    file.delete();
                    System.out.println("删除文件：" + photo.getPath());
                }
            }
        }
    }

}
