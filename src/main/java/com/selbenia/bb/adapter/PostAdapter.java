/*
 * Shows a list of volumes as rows of square image tiles and decodes the images off the main
 * thread. The last position shows a single add tile instead of its Volume. Binding only records
 * the position; tiles are built when a row is attached and removed when it is detached. Each
 * tile's path goes into imageViewCache and the shared deque. Four AsyncImage workers take paths,
 * decode scaled bitmaps through a soft-reference LRU cache, and post them to handler, which sets a
 * bitmap only if its path is still mapped; release() stops the workers.
 */
package com.selbenia.bb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.model.Volume;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.ScreenUtils;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class PostAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Side of each square tile in pixels: the screen width less 20 dip, split into three columns.
     */
    private int itemWidth;
    /**
     * Its last index is drawn as the add tile, so only the entries before it show their paths.
     */
    private List<Volume> volumeList;
    /**
     * Decoded bitmaps keyed by path; soft references let the collector free them under memory
     * pressure, after which decode() reads the file again.
     */
    private LruCache<String, SoftReference<Bitmap>> cache;
    private OnImageClickListener onImageClickListener;
    private OnAddClickListener onAddClickListener;

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    public void setOnAddClickListener(OnAddClickListener onAddClickListener) {
        this.onAddClickListener = onAddClickListener;
    }

    /**
     * Built with no Looper argument, so handleMessage runs on the thread that created the adapter;
     * workers post results here because views may only be changed on the thread that owns them.
     */
    private Handler handler;
    /**
     * Maps a path to the ImageView waiting for it. A missing entry tells workers and the handler
     * that the path is no longer shown.
     */
    private Map<String, ImageView> imageViewCache = new ConcurrentHashMap<>();
    /**
     * Paths waiting for decode, shared by all workers. It has no limit, so put never blocks.
     */
    private BlockingDeque<String> deque = new LinkedBlockingDeque<>();
    /**
     * The four workers, ended by release().
     */
    private Thread[] workers = {new AsyncImage(), new AsyncImage(), new AsyncImage(), new AsyncImage()};

    public PostAdapter(Context context, List<Volume> volumeList) {
        // With the default sizeOf each entry counts as one, so this holds up to 500 paths.
        cache = new LruCache<>(500);
        this.context = context;
        // Workers start here and block on deque.take() until a row is attached.
        for (Thread worker : workers) {
            worker.start();
        }
        this.volumeList = volumeList;
        // Example: a 1080 px wide screen where 20 dip is 60 px gives (1080 - 60) / 3 = 340 px
        // tiles.
        itemWidth = (App.getApp().getScreenWidth() - ScreenUtils.dip2px(context, 20)) / 3;

        handler = new Handler() {


            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String path = b.getString("path");
                // A path removed by detach or recycle after its decode began has no view here, so
                // the late bitmap is dropped.
                ImageView imageView = imageViewCache.get(path);
                if (imageView != null) {
                    Bitmap bitmap = (Bitmap) b.get("bitmap");
                    imageView.setImageBitmap(bitmap);
                }

            }
        };


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_post, parent, false);
        return new PostViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PostViewHolder postViewHolder = (PostViewHolder) holder;
        // Only the position is stored; the row is filled in onViewAttachedToWindow, which reads it
        // back.
        postViewHolder.position = position;

    }


    @Override
    public int getItemCount() {
        return volumeList.size();
    }

    /**
     * 和 Activity 或者 Fragment 的 OnCreate（）对应
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        PostViewHolder postViewHolder = (PostViewHolder) holder;
        final int position = postViewHolder.position;
        final int padding = ScreenUtils.dip2px(context, 2);
        // Positions below size() - 1 show a volume's date and images; the last shows the add tile.
        // With three volumes, positions 0 and 1 show images and position 2 the add tile.
        if (position < volumeList.size() - 1) {
            Volume volume = volumeList.get(position);
            postViewHolder.date.setVisibility(View.VISIBLE);
            postViewHolder.date.setText(volume.getDate());
            for (final String path : volume.getPaths()) {
                View image = LayoutInflater.from(context).inflate(R.layout.view_post_image, null);
                final ImageView imageView = (ImageView) image.findViewById(R.id.post_image);
                // Placeholder shown until the worker's bitmap arrives through handler.
                imageView.setImageBitmap(ImageUtils.getNullMin());
                imageView.setBackgroundColor(context.getResources().getColor(R.color.white));
                imageView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
                imageView.setPadding(padding, padding, padding, padding);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onImageClickListener != null) {
                            onImageClickListener.onImageClick(path);
                        }
                    }
                });
                postViewHolder.photoLayout.addView(image);
                // The view is registered before its path is queued so the worker finds it; if a
                // path repeats, the later ImageView replaces the earlier one and only it gets the
                // bitmap.
                imageViewCache.put(path, imageView);

                try {
                    // The deque is unbounded, so put returns at once; whichever worker takes the
                    // path first decodes it.
                    deque.put(path);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            postViewHolder.date.setVisibility(View.GONE);
            View image = LayoutInflater.from(context).inflate(R.layout.view_post_image, null);
            final ImageView imageView = (ImageView) image.findViewById(R.id.post_image);
            // Decoded on the calling thread each time this row is attached, bypassing the worker
            // cache.
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_add, null));
            imageView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onAddClickListener != null) {
                        onAddClickListener.onAddClick();
                    }
                }
            });
            postViewHolder.photoLayout.addView(image);
        }
    }

    /**
     * 和 Activity 或者 Fragment 的 OnDestroy()对应
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        PostViewHolder postViewHolder = (PostViewHolder) holder;
        int position = postViewHolder.position;
        // Uses the same position test as attach, so the same paths are undone.
        if (position < volumeList.size() - 1) {
            Volume volume = volumeList.get(postViewHolder.position);
            for (String path : volume.getPaths()) {
                // Removing the mapping makes workers skip the path and the handler ignore a bitmap
                // already on its way; removing it from the deque drops a decode not yet started.
                imageViewCache.remove(path);
                deque.remove(path);
                // Clearing the tiles keeps the next attach from adding a second set beside the old
                // ones.
                postViewHolder.photoLayout.removeAllViews();
            }
        } else {
            postViewHolder.photoLayout.removeAllViews();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        PostViewHolder postViewHolder = (PostViewHolder) holder;
        int position = postViewHolder.position;
        if (position < volumeList.size() - 1) {
            Volume volume = volumeList.get(postViewHolder.position);
            for (String path : volume.getPaths()) {
                // Only the view mapping is dropped here; paths still queued are skipped by the
                // workers when taken.
                imageViewCache.remove(path);

            }
        }
    }

    /**
     * Ends the workers. The host calls it when it is destroyed.
     */
    public void release() {
        // Each worker blocked in take() gets InterruptedException and its run() returns; one
        // interrupted mid-decode keeps the flag set and stops at its next take().
        for (Thread worker : workers) {
            worker.interrupt();
        }
    }

    /**
     * Holder for one row: the date label, the grid of tiles, and the position saved at bind time.
     * Inside PostAdapter this name refers to this nested class, not the package-level
     * PostViewHolder.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {


        public int position;
        public TextView date;
        public GridLayout photoLayout;


        public PostViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.date);
            photoLayout = (GridLayout) view.findViewById(R.id.photo_layout);
        }
    }

    public class AsyncImage extends Thread {
        private String tag = "AsyncImage";

        @Override
        public void run() {
            // Loops until interrupted; paths come out oldest first, since put adds at the tail and
            // take removes from the head.
            while (true) {
                try {
                    String key = deque.take();
                    // A path whose row was detached or recycled after it was queued is skipped
                    // without decoding.
                    if (imageViewCache.get(key) == null) {
                        Log.d(tag, "放弃");
                        continue;
                    }
                    Bitmap bitmap = decode(key);
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("path", key);
                    b.putParcelable("bitmap", bitmap);
                    msg.setData(b);
                    // Path and bitmap travel together so handleMessage can match the bitmap to its
                    // view.
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    // release() ends the worker.
                    return;
                }
            }
        }

        /**
         * Returns the cached bitmap while its soft reference still holds one; otherwise reads the
         * bounds, picks a subsample from the shorter side and decodes at 2 bytes per pixel.
         * Returns null if the file can't be decoded.
         */
        protected Bitmap decode(String path) {

            SoftReference<Bitmap> softReference = cache.get(path);
            if (softReference != null) {
                Bitmap bitmap = softReference.get();
                if (bitmap != null) {
                    Log.d(tag, "cache 命中 可用");
                    return bitmap;
                } else {
                    Log.d(tag, "cache 命中 不可用");
                }
            }
            int scale;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            int w = opt.outWidth;
            int h = opt.outHeight;
            // Scale is the shorter side divided by the tile width, so the result stays at least
            // tile-sized. Example: 4000 x 3000 with 340 px tiles gives 3000 / 340 = 8.
            if (w > h) {
                scale = h / itemWidth;
            } else {
                scale = w / itemWidth;
            }
            // A side shorter than one tile gives 0 by integer division; 1 keeps full size.
            if (scale <= 0) {
                scale = 1;
            }
            opt.inSampleSize = scale;
            opt.inJustDecodeBounds = false;
            opt.inDither = false;
            // With density scaling off, only inSampleSize sets the pixel size.
            opt.inScaled = false;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
            // Only successful decodes are cached, so a failed path is read again next time.
            if (bitmap != null) {
                softReference = new SoftReference<>(bitmap);
                cache.put(path, softReference);
            }
            return bitmap;
        }
    }

    /**
     * Receives the path of the tapped image tile.
     */
    public interface OnImageClickListener {
        public void onImageClick(String path);
    }

    /**
     * Receives taps on the add tile in the last position.
     */
    public interface OnAddClickListener {
        public void onAddClick();
    }
}
