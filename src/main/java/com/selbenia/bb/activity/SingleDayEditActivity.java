/*
 * Shows every photo of one day's log as a three-column grid of square tiles and lets the user
 * move, edit or delete each one. onCreate sends two requests: one fills babyList with the other
 * babies a photo may be moved to, the other fills photoList and pathList and then posts message 2
 * to the handler. Message 2 builds the tiles, registers each one in imageViewCache under its photo
 * id and queues the ids in deque, and only then starts three AsyncImage workers. The workers
 * decode thumbnails off the UI thread and post each one back as message 1. photoList, pathList and
 * the grid's children stay index-aligned, and isDataChanged decides whether finishing reports
 * result 1 to the caller.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.GsonUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.utils.ScreenUtils;
import com.selbenia.bb.views.CustomActionSheet;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 显示单日编辑界面
 */

public class SingleDayEditActivity extends BaseActivity {
    private ImageView back; //返回按钮
    private TextView title; //标题文本，显示孩子名字
    private TextView date; //日期文本
    private GridLayout photoLayout; //用于显示所有图片的容器
    private List<Photo> photoList; //照片列表

    private Context context;
    private HttpRequest httpRequest;
    private String pid; //日志id
    /**
     * Screen width less 20dp, split into three columns; it is both the tile size and the target
     * size when decoding.
     */
    private int itemWidth; //单个图片的宽度

    // Holds every tile of the day: the grid keeps them all anyway, and an evicted tile would never
    // get its photo.
    private LruCache<String, ImageView> imageViewCache = new LruCache<>(Integer.MAX_VALUE);
    // Unbounded: every path is queued on the UI thread before the workers start.
    private BlockingDeque<String> deque = new LinkedBlockingDeque<>();//图片路径阻塞双向队列
    /**
     * Decoded thumbnails keyed by photo id. With the default sizeOf the limit of 500 counts
     * entries, not bytes, and the soft references let the system reclaim bitmaps under memory
     * pressure, after which decode builds them again.
     */
    private LruCache<String, SoftReference<Bitmap>> cache  = new LruCache<>(500); //相关缓存

    /**
     * Holds photo ids, not file paths; decode and the edit option build the file path by prefixing
     * FileUtils.MAX_PATH. Its positions match photoList and the grid children, so indexOf on an id
     * gives the index into all three.
     */
    private List<String> pathList = new ArrayList<>(); //用于存放图片路径的列表

    private List<Baby> babyList = new ArrayList<>(); //存放宝宝列表
    /**
     * Set only by the baby-list reply; the move option refuses to run until it is true.
     */
    private boolean isLoadBabyDataDone = false; //是否加载完宝宝数据
    /**
     * Set after a successful move, delete or update; preHandleDataAndFinish then returns result 1
     * to the caller.
     */
    private boolean isDataChanged = false; //日志里的图片是否发生改变

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_day_edit);

        context = this;
        httpRequest = new HttpRequest(context);
        pid = getIntent().getStringExtra("pid");
        // The intent must carry this Baby; its username becomes the title and its id is left out
        // of the move targets.
        final Baby currentBaby = getIntent().getParcelableExtra("baby"); //传递baby对象
        final String name = currentBaby.getUsername();
        //获取单个图片的宽度
        itemWidth = (App.getApp().getScreenWidth() - ScreenUtils.dip2px(context, 20)) / 3;

        //获取除了正在查看的宝宝外postStatus为1的宝宝列表
        httpRequest.post(App.HTTP_HOST + "/baby/list", ImmutableMap.of("uid", App.getApp().getPhone()), new ObjectListener<List<Baby>>() {
            @Override
            public void onResponse(List<Baby> response) {
                for (Baby baby : response) {
                    if(baby.getPost() == 1 && !currentBaby.getId().equals(baby.getId())){
                        babyList.add(baby);
                    }
                }
                isLoadBabyDataDone = true; //标记宝宝数据加载完毕
            }
        });

        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        date = (TextView) findViewById(R.id.date);
        photoLayout = (GridLayout) findViewById(R.id.photo_layout);

        // The back button goes through preHandleDataAndFinish so that any change is still reported
        // to the caller.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preHandleDataAndFinish();
            }
        });

        title.setText(name); //设置标题文本为将查看的宝宝的名字

        //发送请求，加载所有图片
        showProgressDialog(null, "正在获取我的图片");
        // Photos are fetched by the log id under "did"; the reply hands grid building to the
        // handler as message 2 instead of touching views in the callback.
        httpRequest.post(App.HTTP_HOST + "/photo/list", ImmutableBiMap.of("did", pid), new ObjectListener<List<Photo>>() {
            @Override
            public void onResponse(List<Photo> response) {
                // photoList is only created here, so it stays null until this reply arrives.
                photoList = new ArrayList<Photo>();
                System.out.println("获取数据:" + GsonUtils.toJson(response));
                for (Photo photo : response) {
                    photoList.add(photo);
                    pathList.add(photo.getId()); //将当前图片id添加至路径列表中
                }
                handler.obtainMessage(2).sendToTarget();
            }
        });
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, here
     * the UI thread, because the field is set when the activity is constructed. Message 1 carries
     * one decoded thumbnail, and message 2 builds the grid.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) { //异步加载完的图片进行显示
                Bundle b = msg.getData();
                String path = b.getString("path");
                // The tile is found by photo id; if no tile is registered, the decoded bitmap is
                // dropped.
                ImageView imageView = imageViewCache.get(path);
                if (imageView != null) {
                    Bitmap bitmap = (Bitmap) b.get("bitmap");
                    imageView.setImageBitmap(bitmap);
                }
            } else if (msg.what == 2) { //添加图片到容器中
                if (photoList.size() == 0) {
                    date.setText("没有可编辑的照片");
                    closeProgressDialog();
                } else {
                    // postDate is packed as year*10000 + month*100 + day; for example 10203 gives
                    // year 1, month (10203 - 10000) / 100 = 2 and day 10203 - 10000 - 200 = 3,
                    // shown as "1.2.3" with no zero padding. A missing extra defaults to 0 and
                    // shows "0.0.0".
                    int postDate = getIntent().getIntExtra("postDate", 0);
                    int year = postDate / 10000;
                    int month = (postDate - year * 10000) / 100;
                    int day = postDate - year * 10000 - month * 100;

                    date.setText(year + "." + month + "." + day);
                    //显示照片
                    int padding = ScreenUtils.dip2px(context, 2);

                    // The option positions are the switch cases below: 0 moves the photo, 1 edits
                    // it and 2 deletes it.
                    final String[] options = { "移动", "修改", "删除" }; //设置弹出框内容
                    for (final Photo photo : photoList) {
                        // Inflated with no parent; the square size is set on the inner ImageView
                        // just below.
                        View view = LayoutInflater.from(context).inflate(R.layout.view_post_image, null);
                        final ImageView imageView = (ImageView) view.findViewById(R.id.post_image);
                        // A placeholder stays until a worker posts the real thumbnail as message
                        // 1.
                        imageView.setImageBitmap(ImageUtils.getNullMin());
                        imageView.setBackgroundColor(context.getResources().getColor(R.color.white));
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
                        imageView.setPadding(padding, padding, padding, padding);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final CustomActionSheet customActionSheet =  new CustomActionSheet.Builder(context)
                                        .setTitle("请选择操作")
                                        .setOptionItemClickListener(options, new CustomActionSheet.Builder.OptionItemClickListener() {
                                            @Override
                                            public void onItemClick(DialogInterface dialog, int itemPosition) {
                                                // The position is taken when an option is picked;
                                                // delete uses it to build its request and edit uses
                                                // it to read the photo.
                                                final int index = pathList.indexOf(photo.getId()); //获取点击的图片在路径列表中的位置
                                                switch (itemPosition) {
                                                    case 0:
                                                        dialog.dismiss();
                                                        // Each break leaves the switch early, after the
                                                        // sheet is already closed.
                                                        if (!isLoadBabyDataDone) {
                                                            showToast("正在获取最新宝宝列表，请稍候", context);
                                                            break;
                                                        }
                                                        if (babyList.size() == 0) {
                                                            showToast("您没有其他可以转移的宝宝", context);
                                                            break;
                                                        }
                                                        // The names are built in babyList order, so the
                                                        // picked itemPosition indexes babyList directly.
                                                        String[] babies = new String[babyList.size()];
                                                        for (int i = 0; i < babyList.size(); i++) {
                                                            babies[i] = babyList.get(i).getUsername();
                                                        }
                                                        final CustomActionSheet sheet = new CustomActionSheet.Builder(context)
                                                                .setTitle("移动到")
                                                                .setOptionItemClickListener(babies, new CustomActionSheet.Builder.OptionItemClickListener() {
                                                                    @Override
                                                                    public void onItemClick(final DialogInterface dialog, int itemPosition) {
                                                                        //转移照片至其他宝宝
                                                                        httpRequest.post(App.HTTP_HOST + "/photo/remove", ImmutableBiMap.of("pid", photo.getId(), "bid", babyList.get(itemPosition).getId()), new ObjectListener<Void>() {
                                                                            @Override
                                                                            public void onResponse(Void response) {
                                                                                dialog.dismiss();
                                                                                showToast("移动成功", context);
                                                                                // All three lists are shortened at the same index so
                                                                                // they stay aligned for the next lookup. The index is
                                                                                // looked up again, since replies that came first may
                                                                                // have shifted the photo.
                                                                                int current = pathList.indexOf(photo.getId());
                                                                                photoList.remove(current); //移除照片
                                                                                pathList.remove(current); //移除路径
                                                                                photoLayout.removeViewAt(current); //移除图片控件
                                                                                isDataChanged = true;
                                                                            }
                                                                        });
                                                                    }
                                                                }).setOptionTextColor(context.getResources().getColor(R.color.dominant_hue))
                                                                .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                                .setCanceledOnTouchOutside(true)
                                                                .create();
                                                        sheet.show();
                                                        break;
                                                    case 1:
                                                        dialog.dismiss();
                                                        //跳转到查看照片的页面
                                                        List<Photo> list = new ArrayList<Photo>();
                                                        // Only the tapped photo is passed to PhotoActivity,
                                                        // but index is its position in this grid. It comes
                                                        // back under "index"; onActivityResult finds the
                                                        // photo again by its id, since replies may shift it.
                                                        Photo data = photoList.get(index);
                                                        // This sets the path on the Photo object held in
                                                        // photoList itself; the file path matches the one
                                                        // decode reads.
                                                        data.setPath(FileUtils.MAX_PATH + data.getId());
                                                        list.add(data);
                                                        Intent intent = new Intent(context, PhotoActivity.class);
                                                        intent.putParcelableArrayListExtra("photoList", (ArrayList) list);
                                                        intent.putExtra("index", index);
                                                        intent.putExtra("isEditFromIndex", true);
                                                        intent.putExtra("isEdit", true); //标记进入编辑界面
                                                        // Request code 1 is what onActivityResult checks
                                                        // for.
                                                        startActivityForResult(intent, 1);
                                                        break;
                                                    case 2:
                                                        // Unlike move and edit, the action sheet stays open
                                                        // until the server replies to the delete.
                                                        httpRequest.post(App.HTTP_HOST + "/photo/delete", ImmutableBiMap.of("pid", photoList.get(index).getId()), new ObjectListener<Void>() {
                                                            @Override
                                                            public void onResponse(Void response) {
                                                                dialog.dismiss();
                                                                showToast("删除成功", context);
                                                                // Looked up again: replies that came first may have
                                                                // shifted the photo.
                                                                int current = pathList.indexOf(photo.getId());
                                                                photoList.remove(current); //移除照片
                                                                pathList.remove(current); //移除路径
                                                                photoLayout.removeViewAt(current); //移除图片控件
                                                                isDataChanged = true;
                                                                //若最后一张也删除了，则回到日志显示界面
                                                                if (photoList.size() == 0) {
                                                                    // isDataChanged is already true here, so the caller
                                                                    // gets result 1.
                                                                    preHandleDataAndFinish();
                                                                }
                                                            }
                                                        });
                                                        break;
                                                    default:
                                                }
                                            }
                                        })
                                        .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setCanceledOnTouchOutside(true)
                                        .create();
                                customActionSheet.show();
                            }
                        });
                        String path = photo.getId();
                        // The tile is registered before its id is queued, so a worker that takes
                        // the id can find the tile.
                        imageViewCache.put(path, imageView); //将imageView存入缓存
                        try {
                            // The deque is unbounded, so put does not block here.
                            deque.put(path);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Tiles are added in photoList order, which keeps child indexes aligned
                        // with photoList and pathList.
                        photoLayout.addView(view);
                    }
                    closeProgressDialog();

                    // Started only after every id is queued; each worker ends as soon as it finds
                    // the deque empty.
                    new AsyncImage().start();
                    new AsyncImage().start();
                    new AsyncImage().start();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //从查看照片页面返回，更新备注
        if (requestCode == 1 && resultCode == 1) {
            Photo photo = data.getParcelableExtra("photo");
            int index = pathList.indexOf(photo.getId());

            Photo former = photoList.get(index); //更新前照片对象
            long formerTime = former.getTime(); //更新前照片记录时间
            long currentTime = photo.getTime(); //查看照片页面传回来的照片记录时间
            if (formerTime != currentTime) { //若记录时间改变了，则从当前日志中移除该照片
                photoList.remove(index); //移除照片
                pathList.remove(index); //移除路径
                photoLayout.removeViewAt(index); //移除图片控件
            } else {
                photoList.set(index, photo); //更新本地照片列表中的照片数据
            }

            //更新数据库
            httpRequest.post(App.HTTP_HOST + "/photo/update", ImmutableBiMap.of("pid", photo.getId(), "note", photo.getNote(), "time", photo.getTime()), new ObjectListener<Void>() {
                @Override
                public void onResponse(Void response) {
                    showToast("修改图片信息成功", context);
                    isDataChanged = true;
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through preHandleDataAndFinish; every other key returns false without
        // being handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            preHandleDataAndFinish();
        }
        return false;
    }

    /**
     * Result 1 with an empty intent tells the caller that the log changed; otherwise the activity
     * finishes with the default result.
     */
    private void preHandleDataAndFinish() {
        if (isDataChanged) { //若改变了图片，则需要回到日志界面
            Intent intent = new Intent();
            setResult(1, intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * 异步加载bitmap
     */
    private class AsyncImage extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    // Each path is taken by exactly one of the three workers. Every path is queued
                    // before they start, so an empty deque means the work is done and the worker
                    // ends.
                    String path = deque.poll(0, TimeUnit.MILLISECONDS);
                    if (path == null) {
                        return;
                    }
                    // An id with no registered tile is skipped without decoding.
                    if (imageViewCache.get(path) != null) {
                        Bitmap bitmap = decode(path);
                        Message msg = handler.obtainMessage(1);
                        Bundle b = new Bundle();
                        b.putString("path", path);
                        // The bitmap can be null when the file cannot be decoded; the handler then
                        // sets a null image on the tile.
                        b.putParcelable("bitmap", bitmap);
                        msg.setData(b);
                        msg.sendToTarget();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 直接加载缩略图
         */
        protected Bitmap decode(String path) {
            Bitmap bitmap = null;
            // A cached soft reference may already be cleared, in which case the file is decoded
            // again.
            SoftReference<Bitmap> softReference = cache.get(path);
            if (softReference != null) {
                bitmap = softReference.get();
                if (bitmap != null) { //若缓存中有bitmap对象，直接返回
                    return bitmap;
                }
            }

            // This first pass reads only the image dimensions and allocates no pixels.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true; //解析bitmap的轮廓
            String filePath = FileUtils.MAX_PATH + path; //被压缩图片的路径
            BitmapFactory.decodeFile(filePath, opt);
            int width = opt.outWidth; //图片的宽度
            int height = opt.outHeight; //图片的高度
            int scale; //图片的缩放值
            // The scale is the shorter side divided by the tile width. For example, a 3000x4000
            // image with itemWidth 340 gives 3000 / 340 = 8, so the decode is about 375x500.
            if (width > height) {
                scale = height / itemWidth;
            } else {
                scale = width / itemWidth;
            }
            // A shorter side smaller than one tile gives 0, and a failed bounds read gives a
            // negative value; both fall back to decoding at full size.
            if (scale <= 0){
                scale = 1;
            }
            opt.inSampleSize = scale;
            opt.inJustDecodeBounds = false; //解析bitmap的全部资源
            opt.inDither = false; //禁用抖动
            opt.inScaled = false; //禁用根据屏幕分辨率进行缩放
            // RGB_565 uses two bytes per pixel and has no alpha, which halves memory compared with
            // ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap imageBitmap = BitmapFactory.decodeFile(filePath, opt);

            //生成缩略图
            if (imageBitmap != null) {
                // This center-crops the sampled image to an itemWidth square, for example 375x500
                // down to 340x340.
                bitmap = ThumbnailUtils.extractThumbnail(imageBitmap, itemWidth, itemWidth);
                SoftReference<Bitmap> bitmapcache = new SoftReference<>(bitmap);
                // All three workers share this cache; LruCache synchronizes its own get and put.
                cache.put(path, bitmapcache); //将更新后的图片填充到缓存
            }

            // This is still null if the file could not be decoded, and nothing is cached for it.
            return bitmap;
        }
    }
}
