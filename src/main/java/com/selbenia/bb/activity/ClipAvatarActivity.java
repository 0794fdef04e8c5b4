/*
 * Lets the user square-crop a photo into an avatar, then saves it and sends it through
 * FileService. The source bitmap comes one of two ways: from PhotoBitmapFactory by key, at once,
 * for camera shots; or from the first path in the "photoList" extra, loaded on a LoadFromPath
 * worker thread. The worker reports back through the handler, which updates the views on the UI
 * thread. Reverse and rotate replace targetViewBitmap and hand it back to the view. Confirm clips,
 * shrinks, saves and uploads the result, records state 2 in "config", pops every activity and asks
 * for a home refresh.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.service.FileService;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.utils.ActivityUtils;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.PhotoBitmapFactory;
import com.selbenia.bb.utils.ScreenUtils;
import com.selbenia.bb.views.ClipAvatarImageView;

import java.util.List;

public class ClipAvatarActivity extends BaseActivity {

    private Context context;
    private int windowWidth;

    private ClipAvatarImageView target;
    private ProgressBar progressbar;

    private ImageView reverse;
    private ImageView rotate;
    private ImageView confirm;
    private ImageView cancel;

    private String bitmapKey;
    private Bitmap targetViewBitmap;

    private String filePath;

    /**
     * Message codes that LoadFromPath sends to handler; handleMessage compares msg.what against
     * them.
     */
    private static int LOAD_PHOTO_FINISH = 3;
    private static int LOAD_PHOTO_FAIL = 4;

    /**
     * Created as a field while the activity is being built on the UI thread, so handleMessage runs
     * there and may touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOAD_PHOTO_FINISH) {
                progressbar.setVisibility(View.GONE);
                setAllButtonState(true);
                // targetViewBitmap was assigned by the worker before it sent this message, so the
                // view gets the loaded bitmap.
                target.setOriginBitmap(targetViewBitmap, context);
            } else if (msg.what == LOAD_PHOTO_FAIL) {
                progressbar.setVisibility(View.GONE);
                Toast.makeText(context, "内存不足，请关闭一些应用程序后再试", Toast.LENGTH_SHORT).show();
                // Loading failed, so the activity closes instead of showing an empty crop view.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_avatar);

        context = this;
        windowWidth = ScreenUtils.getScreenWidth(context);

        target = (ClipAvatarImageView) findViewById(R.id.target);

        RelativeLayout.LayoutParams targetParams = (RelativeLayout.LayoutParams) target.getLayoutParams();

        // Width and height both equal the screen width, which makes the crop view a full-width
        // square.
        targetParams.width = windowWidth;
        targetParams.height = windowWidth;
        target.setLayoutParams(targetParams);

        progressbar = (ProgressBar) findViewById(R.id.progressbar);

        reverse = (ImageView) findViewById(R.id.reverse);
        rotate = (ImageView) findViewById(R.id.rotate);
        confirm = (ImageView) findViewById(R.id.confirm);
        cancel = (ImageView) findViewById(R.id.cancel);

        boolean isFromCamera = getIntent().getBooleanExtra("isFromCamera", false);

        // A camera shot is already in memory under the "key" extra and is shown at once, with the
        // buttons left enabled.
        if (isFromCamera) {
            bitmapKey = getIntent().getStringExtra("key");
            targetViewBitmap = PhotoBitmapFactory.get(bitmapKey);
            target.setOriginBitmap(targetViewBitmap, context);
        } else {
            List<Photo> photoModelList = getIntent().getParcelableArrayListExtra("photoList");
            // Only the first photo of the list is used, so the list must hold at least one
            // element.
            filePath = photoModelList.get(0).getPath();
            progressbar.setVisibility(View.VISIBLE);
            // The buttons stay disabled until the handler gets LOAD_PHOTO_FINISH, so none of them
            // acts before targetViewBitmap is loaded.
            setAllButtonState(false);
            new LoadFromPath().start();
        }

        reverse.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Each click keeps the returned bitmap as the new source, so repeated clicks build
                // on each other's result before it is redisplayed.
                targetViewBitmap = ImageUtils
                        .reverseBitmap(0, targetViewBitmap);
                target.setOriginBitmap(targetViewBitmap, context);
            }
        });

        rotate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                targetViewBitmap = ImageUtils
                        .rotateBitmap(90, targetViewBitmap);
                target.setOriginBitmap(targetViewBitmap, context);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressbar.setVisibility(View.VISIBLE);
                setAllButtonState(false);
                try {
                    Bitmap bitmap = target.clip();
                    // Wider clips are forced to 240x240; for example, a 1080-pixel clip becomes
                    // 240x240, while a 200-pixel clip is kept as is.
                    if (bitmap.getWidth() > 240) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 240, 240, false);
                    }

                    String identity = null;

                    // avatar_type defaults to 3; type 2 uses the "bid" extra as identity, and
                    // every other type uses the app user's phone. The same type is passed on to
                    // FileService.put.
                    int type = getIntent().getIntExtra("avatar_type", 3);
                    if (type == 2) {
                        identity = getIntent().getStringExtra("bid");
                    } else {
                        identity = App.getApp().getPhone();
                    }

                    ImageUtils.saveTempAvatar(bitmap, identity);
                    // The saved bitmap is not used again, so its memory is released before the
                    // upload call.
                    bitmap.recycle();

                    FileService fileService = ServiceFactory.create(FileService.class);
                    fileService.put(null, identity, type);

                    SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // State 2 is stored in "config" before all activities are popped and
                    // refresh(FRESH_HOME) is sent.
                    editor.putInt("state", 2);
                    editor.apply();
                    // All activities are popped first, and then the home screen is told to refresh
                    // through the app's listener.
                    ActivityUtils.getInstance().popAllActivity();
                    App.getApp().getOnRefreshListener().refresh(MainActivity.FRESH_HOME);

                    progressbar.setVisibility(View.GONE);

                    finish();
                } catch (OutOfMemoryError e) {
                    progressbar.setVisibility(View.GONE);
                    // The user may try again or leave.
                    setAllButtonState(true);
                    Toast.makeText(context, "内存不足，请关闭一些应用程序后再试", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Drops the cached bitmap stored under bitmapKey before closing.
                PhotoBitmapFactory.remove(bitmapKey);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Toggles all four buttons together; used while loading and while confirming.
     */
    private void setAllButtonState(boolean state) {
        reverse.setEnabled(state);
        rotate.setEnabled(state);
        confirm.setEnabled(state);
        cancel.setEnabled(state);
    }

    /**
     * Worker thread for the album path. It writes targetViewBitmap and bitmapKey and then posts
     * exactly one message: LOAD_PHOTO_FINISH on success, or LOAD_PHOTO_FAIL on OutOfMemoryError.
     */
    private class LoadFromPath extends Thread {

        @Override
        public void run() {
            try {
                targetViewBitmap = ImageUtils.loadResizedBitmap(filePath);
                // The key is the current time in milliseconds as a decimal string.
                bitmapKey = System.currentTimeMillis() + "";
                handler.obtainMessage(LOAD_PHOTO_FINISH).sendToTarget();
            } catch (OutOfMemoryError e) {
                handler.obtainMessage(LOAD_PHOTO_FAIL).sendToTarget();
            }
        }
    }

    public static int FROM_ALBUM = 1;
    public static int FROM_CAMERA = 2;
}
