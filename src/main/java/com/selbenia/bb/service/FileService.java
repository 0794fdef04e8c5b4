/*
 * A single background thread that uploads local files one at a time. put moves each file to its
 * final name aid and queues the id with its type. run first queues any leftover .raw draft files
 * and then takes id and type pairs forever, passing each pair to UploadHandler. A local file is
 * deleted only after its upload succeeds, so a failed draft upload leaves its .raw file to be
 * queued the next time run starts.
 */
package com.selbenia.bb.service;

import android.content.Context;
import android.util.Log;

import com.selbenia.bb.App;
import com.selbenia.bb.utils.FileUtils;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 文件上传服务
 *
 * 本地文件入列(草稿原图,宝宝头像,用户头像)，再依次出列上传
 * type为1表示上传的是原图
 * type为2表示上传的是宝宝头像
 * type为3表示上传的是用户头像
 */
public class FileService extends Thread {

    private String tag = "FileService";

    private App app;

    /** 上传文件队列 */
    private BlockingQueue<String> queue;

    /**
     * Paired with queue: each entry's type is queued right after its id, under this service's lock,
     * and run takes them in the same order.
     */
    private BlockingQueue<Integer> typeQueue;

    private UploadHandler uploadHandler;

    public FileService(Context context) {
        // Both queues hold up to 1000 entries; put blocks while they are full, and it holds the
        // service lock while it waits.
        queue = new ArrayBlockingQueue<>(1000);
        typeQueue = new ArrayBlockingQueue<>(1000);
        // Only run calls upload, so uploads through this single handler happen one after another.
        uploadHandler = new UploadHandler(App.FILE_HOST,App.FILE_PORT);
        app = App.getApp();
    }

    @Override
    public void run() {
        Log.e(tag, "线程启动");
        // Creates the draft, max and min folders when they are missing, before anything is scanned
        // or renamed into them.
        File root = new File(FileUtils.DRAFT_PATH);
        File maxFolder = new File(FileUtils.MAX_PATH);
        File minFolder = new File(FileUtils.MIN_PATH);
        if (!root.exists()) {
            root.mkdirs();
        }
        if (!maxFolder.exists()) {
            maxFolder.mkdirs();
        }
        if (!minFolder.exists()) {
            minFolder.mkdirs();
        }
        File[] files = root.listFiles();
        try {
            for (File file : files) {
                String fileName = file.getName();
                Log.e(tag, fileName);
                if (fileName.endsWith("raw")) {
                    // For example, a 24-character id gives a 28-character name, which passes this
                    // check and is queued without its 4-character .raw suffix.
                    if (fileName.length() > 20) { // 只处理文件名较长的动态生成的raw文件
                        synchronized (this) {
                            queue.put(fileName.substring(0, fileName.length() - 4));
                            typeQueue.put(1);
                        }
                    }
                }
            }
            while (true) {
                // Blocks until an entry arrives; only an interrupt ends this loop, and with it the
                // thread.
                String id = queue.take();
                int type = typeQueue.take();
                upload(id,type);
            }
        } catch (InterruptedException e) {
            Log.e(tag, "线程中断", e);
        } finally {
            Log.e(tag, "线程结束");
        }
    }

    public synchronized void put(String fid, String aid, int type) {
        if (type == 1) {
            Log.e(tag, "发消息：" + fid + "\t" + aid);
            File origin = new File(FileUtils.DRAFT_PATH + fid + ".max");
            File thumbnail = new File(FileUtils.DRAFT_PATH + fid + ".min");
            File raw = new File(FileUtils.DRAFT_PATH + fid + ".raw");
            // The .max and .min files are moved whether or not a .raw file exists; only a
            // successful .raw rename queues an upload.
            origin.renameTo(new File(FileUtils.MAX_PATH + aid));
            thumbnail.renameTo(new File(FileUtils.MIN_PATH + aid));
            try {
                if (raw.exists() && raw.renameTo(new File(FileUtils.DRAFT_PATH + aid + ".raw"))) {
                    queue.put(aid);
                    typeQueue.put(type);
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting for queue space is only printed, and the renamed
                // files stay where they are.
                e.printStackTrace();
            }
        } else if (type == 2) {
            // Types 2 and 3 move the same temp avatar into the avatar folder; they differ only in
            // how upload sends the id.
            File avatar = new File(FileUtils.AVATAR_PATH + "/temp/" + aid);
            if (avatar.exists() && avatar.renameTo(new File(FileUtils.AVATAR_PATH + aid))) {
                Log.e(tag,"传头像队列:" + aid);
                try {
                    queue.put(aid);
                    typeQueue.put(type);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == 3) {
            File avatar = new File(FileUtils.AVATAR_PATH + "/temp/" + aid);
            if (avatar.exists() && avatar.renameTo(new File(FileUtils.AVATAR_PATH + aid))) {
                Log.e(tag,"传头像队列:" + aid);
                try {
                    queue.put(aid);
                    typeQueue.put(type);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void upload(String id, int type) {
        if (type == 1) {
            Log.e(tag, "上传文件:" + id);
            boolean isSuccess;
            File raw = new File(FileUtils.DRAFT_PATH + id + ".raw");
            isSuccess = uploadHandler.upload(app.getXid(),id,type,raw);
            if (isSuccess) {
                raw.delete();
            }
        } else if (type == 2) {
            File avatar = new File(FileUtils.AVATAR_PATH + id);
            Log.e(tag, "上传宝宝头像：" + id);
            boolean isSuccess;
            isSuccess = uploadHandler.upload(app.getXid(),id,type,avatar);
            if (isSuccess) {
                avatar.delete();
            }
        } else if (type == 3) {
            // The file path uses the id before padding, and only the id sent to the server is
            // padded: 12345 becomes 123450000000, while ids of 12 or more characters stay as they
            // are.
            File avatar = new File(FileUtils.AVATAR_PATH + id);
            // 用户id右侧补0至12位
            int filling = 12 - id.length();
            for (int i = 0;i < filling;i++) {
                id += "0";
            }
            Log.e(tag, "上传用户头像：" + id);
            boolean isSuccess;
            isSuccess = uploadHandler.upload(app.getXid(),id,type,avatar);
            if (isSuccess) {
                avatar.delete();
            }
        }
    }

}
