/*
 * Shows one card per Volume, each a date label over a grid of square thumbnails that the user taps
 * to select or deselect paths. When a card is attached, every path gets a cell with a placeholder,
 * is mapped to its ImageView and is queued. Four worker threads take paths and decode a scaled
 * thumbnail, reusing an LRU cache of soft references. Each result goes through a main-thread
 * Handler that shows it only if the path still maps to a view. Detaching or recycling a card
 * removes its paths from the map, which drops queued or finished loads for it, while the selected
 * set stays in the adapter so check marks survive rebinding.
 */
package com.selbenia.bb.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.listener.AlbumSelectListener;
import com.selbenia.bb.model.Volume;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.ScreenUtils;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class AlbumAdapter extends RecyclerView.Adapter {

    private AlbumSelectListener albumSelectListener;
    /**
     * Maps each path to the ImageView now showing it, for every cell attached. A worker skips any
     * path with no entry here, and the handler drops its result, so removing a path cancels its
     * pending load.
     */
    private Map<String, ImageView> imageViewCache = new ConcurrentHashMap<>();
    private String tag = "AlbumAdapter";
    private Activity activity;
    /**
     * Paths waiting to be decoded, without a limit, so put() never waits.
     */
    private BlockingDeque<String> deque = new LinkedBlockingDeque<>();
    /**
     * Holds up to 500 entries, counted per entry rather than by bytes; the SoftReference lets the
     * VM clear a thumbnail under memory pressure, after which decode() builds it again.
     */
    private LruCache<String, SoftReference<Bitmap>> cache = new LruCache<>(500);
    private int length;
    private List<Volume> volumes;
    /**
     * Paths the user has selected, kept across binds so a reattached card shows its check marks
     * again.
     */
    private Set<String> pathSet = new HashSet<>();
    private Handler handler;
    /**
     * The four workers, ended by release().
     */
    private Thread[] workers = {new AsyncImage(), new AsyncImage(), new AsyncImage(), new AsyncImage()};

    public AlbumAdapter(Activity activity, List<Volume> volumes,AlbumSelectListener albumSelectListener) {
        this.activity = activity;
        // Thumbnail side in pixels: screen width minus 18dp of margin, split over four columns
        // with integer division; if 18dp comes to 54px on a 1080px screen, (1080 - 54) / 4 = 256.
        // decode() also uses it as its target size.
        length = (App.getApp().getScreenWidth() - ScreenUtils.dip2px(activity, 18)) / 4;
        // Four consumers share the deque, and each loops until release() interrupts it.
        for (Thread worker : workers) {
            worker.start();
        }
        this.volumes = volumes;
        this.albumSelectListener = albumSelectListener;
        // Built on the constructing thread, the UI thread here, so handleMessage runs there and
        // may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String path = bundle.getString("path");

                // The lookup happens at delivery time, so a cell detached or recycled while its
                // bitmap was being decoded has no entry and the bitmap is dropped.
                ImageView imageView = imageViewCache.get(path);


                if (imageView != null) {
                    Bitmap bitmap = bundle.getParcelable("bitmap");
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_album, parent, false);
        return new AlbumAdapter.AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        // Only the position is stored; the cells are built in onViewAttachedToWindow, so they are
        // rebuilt each time the card comes back to the window.
        albumViewHolder.position = position;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        int position = albumViewHolder.position;
        // Reads the Volume at the position saved in onBindViewHolder.
        final Volume volume = volumes.get(position);

        albumViewHolder.textView.setText(volume.getDate());

        List<String> list = volume.getPaths();


        final String date = volume.getDate();

        for (final String path : list) {
            // Inflated with no parent, so the image's own layout params are resized below to
            // length.
            View image = LayoutInflater.from(activity).inflate(R.layout.view_album_item, null);
            final ImageView imageView = (ImageView) image.findViewById(R.id.id_index_album_item_image);
            // Placeholder shown until the worker's bitmap arrives through the handler.
            imageView.setImageBitmap(ImageUtils.getNullMin());
            imageView.setBackgroundColor(Color.WHITE);
            final int loadPadding = ScreenUtils.dip2px(activity, 3);
            imageView.setPadding(loadPadding, loadPadding, loadPadding, loadPadding);
            final ImageView yesImage = (ImageView) image.findViewById(R.id.yes);
            if(pathSet.contains(path)){
                yesImage.setVisibility(View.VISIBLE);
            }
            // Deselecting always succeeds and tells the listener through cancel; selecting marks
            // the path only when the listener's select returns true, so the listener can refuse
            // it.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pathSet.contains(path)){
                        pathSet.remove(path);
                        albumSelectListener.cancel(path);
                        yesImage.setVisibility(View.GONE);
                    }else {
                        if(albumSelectListener.select(path,date)){
                            pathSet.add(path);
                            yesImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            albumViewHolder.gridLayout.addView(image);

            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            lp.width = length;
            lp.height = length;
            // The map entry must exist before the path is queued, or a worker that takes it first
            // skips it as no longer shown. A path that appears in two cells maps only to the last
            // one.
            imageViewCache.put(path, imageView);
            try {
                deque.put(path);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // The grid is emptied so the next attach rebuilds the cells rather than adding to the old
        // ones.
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        int position = albumViewHolder.position;
        List<String> list = volumes.get(position).getPaths();

        for (String path : list) {
            imageViewCache.remove(path);
            // Removes one queued copy of the path; any copy left is skipped by the worker because
            // its map entry is gone.
            deque.remove(path);
            albumViewHolder.gridLayout.removeAllViews();
        }

    }

    @Override
    public int getItemCount() {
        return volumes.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        int position = albumViewHolder.position;
        List<String> photoList = volumes.get(position).getPaths();
        for (String path : photoList) {
            // Drops the mappings again, so a recycled holder's old ImageViews never receive late
            // bitmaps.
            imageViewCache.remove(path);
        }
    }

    /**
     * Ends the workers. The host calls it when the list's view is destroyed.
     */
    public void release() {
        for (Thread worker : workers) {
            worker.interrupt();
        }
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public GridLayout gridLayout;
        public ImageView photo;
        public String path;
        public TextView textView;
        public int position;

        public AlbumViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.date);
            gridLayout = (GridLayout) view.findViewById(R.id.photo_layout);
        }
    }

    /**
     * Worker that takes paths until it is interrupted.
     */
    public class AsyncImage extends Thread {

        private String tag = "AsyncImage";

        @Override
        public void run() {
            while (true) {
                try {
                    // Blocks until a path is queued; an interrupt while waiting lands in the catch
                    // below.
                    String path = deque.take();
                    //图片已不在显示，放弃加载
                    if (imageViewCache.get(path) == null) {
                        Log.d(tag, "放弃");
                        continue;
                    }
                    // Decoding runs on this worker thread; only the finished bitmap goes to the UI
                    // thread, inside the message.
                    Bitmap bitmap = decode(path);
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putParcelable("bitmap", bitmap);
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                } catch (InterruptedException e) {
                    // release() ends the worker.
                    return;
                }
            }
        }


        protected Bitmap decode(String path) {
            Bitmap bitmap = null;
            // A hit with a live bitmap returns at once; a cleared reference falls through, and the
            // image is decoded and cached again.
            SoftReference<Bitmap> softReference = cache.get(path);

            if (softReference != null) {
                bitmap = softReference.get();
                if (bitmap != null) {
                    Log.d(tag, "cache 命中 可用");
                    return bitmap;
                } else
                    Log.d(tag, "cache 命中 不可用");
            }
            //设置加载屏幕大小图片参数
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The literal path "camera" loads the bundled drawable instead of a file, and that
            // result is not cached.
            if(path.equals("camera")){
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeResource(App.getApp().getResources(), R.drawable.camera, opt);
            }
            else {
                //只读取图片尺寸
                opt.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
                // allocates no pixels.
                Bitmap istr = BitmapFactory.decodeFile(path, opt);
                int originalImageWidth = opt.outWidth;
                int originalImageHeight = opt.outHeight;
                int scale;
                // Sample size is the shorter side divided by length: a 4000x3000 photo with length
                // 256 gives 3000 / 256 = 11, and a photo smaller than length gives 0, raised to 1.
                if (originalImageWidth > originalImageHeight)
                    scale = originalImageHeight / length;
                else
                    scale = originalImageWidth / length;
                if (scale <= 0)
                    scale = 1;
                opt.inSampleSize = scale;
                //加载图片
                opt.inJustDecodeBounds = false;
                //关闭抖动和缩放
                opt.inDither = false;
                opt.inScaled = false;
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                // Second pass decodes the pixels as RGB_565; null means the file could not be
                // decoded, and null is then returned.
                istr = BitmapFactory.decodeFile(path, opt);
                if (istr != null) {
                    // Centre-crops the sampled image to a length-by-length square, and that square
                    // is what gets cached.
                    bitmap = ThumbnailUtils.extractThumbnail(istr, length, length);
                    softReference = new SoftReference<Bitmap>(bitmap);
                    cache.put(path, softReference);
                }
            }
            return bitmap;
        }
    }

}
