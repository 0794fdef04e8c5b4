/*
 * Runs a photo screen on the android.hardware.Camera API: it opens the rear or front camera, shows
 * a preview with a grid overlay that can be hidden, and takes one still. onResume passes an
 * InitCamera thread to showProgressDialog. Once that thread has a camera it posts message 1, and
 * the handler sets preview and picture sizes, flash and focus, then starts the preview. A shot
 * goes through optional autofocus to a SavePicture thread, which shrinks, rotates and crops the
 * JPEG to a square, stores it under a timestamp key and posts message 3 to open the next screen.
 * All paths share the static camera field, which releaseCamera sets back to null.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.PhotoBitmapFactory;
import com.selbenia.bb.views.JiuGongGeView;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraActivity extends BaseActivity {

    private Context context;
    /**
     * Null means no camera is currently held; releaseCamera sets it back to null, and the
     * InitCamera loop keeps trying to open one while it is null.
     */
    private static Camera camera;           // 相机
    private SurfaceView surfaceView;        // 预览
    private SurfaceHolder surfaceHolder;    // 预览控制器
    private ProgressBar progressBar;        // 进度条
    private ImageView flash;                // 闪光灯
    private ImageView switchCamera;         // 前后摄像头
    private ImageView showJGG;              // 网格
    private ImageView cancel;               // 取消
    private ImageView photography;          // 拍照
    private JiuGongGeView jgg;              // 九宫格

    private int cameraPosition = 0;         // 0代表后置摄像头,1代表前置摄像头
    /**
     * Holds not the current mode but the one the next flash tap applies; switchFlash advances it
     * 0, 1, 2, 0, so the first tap after start sets flash off.
     */
    private int isFlash = 0;                // 下次切换时设置的模式：0关闭，1打开，2自动
    /**
     * Holds the mode actually applied (0 off, 1 on, 2 auto); setFlash reads it to restore the same
     * mode after a camera is opened.
     */
    private int flashState = 0;             // 闪光灯状态
    /**
     * Screen width in pixels. It sizes the preview and the square grid, and sets the lower bound
     * that a picture size's height must exceed.
     */
    private int windowWidth;
    /**
     * Both this and photoTime are written by SavePicture. The string is the key under which the
     * bitmap goes into PhotoBitmapFactory, and the number is stored in the Photo sent on.
     */
    String bitmapKey = "";
    long photoTime = 0;

    private Boolean isSupportAutoFocus = false;     // 是否支持自动对焦
    private boolean isShowJGG = true;               // 是否显示九宫格
    private boolean checkCamera = false;            // 是否支持相机

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // The isAvatar extra starts the screen on the front camera (position 1) instead of the
        // rear one.
        context = this;
        // 判断是否为头像
        if (getIntent().getBooleanExtra("isAvatar", false))
            cameraPosition = 1;

        // 获取手机屏幕宽度
        windowWidth = App.getApp().getScreenWidth();
        // 判断手机是否支持自动对焦
        isSupportAutoFocus = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        // 判断是否支持相机
        checkCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // 将显示层设置为窗口宽度，1：1.3
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // Height is 1.3 times the width, rounded: a 1080-pixel-wide screen gives a 1080 by 1404
        // preview area.
        RelativeLayout.LayoutParams surfaceViewLayoutParams = new RelativeLayout.LayoutParams(windowWidth, Math.round(windowWidth * 1.3f));
        surfaceView.setLayoutParams(surfaceViewLayoutParams);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reAutoFocus();
            }
        });
        // Taps on the preview refocus, but only after message 1 makes it clickable, so no tap can
        // arrive before a camera is open.
        surfaceView.setClickable(false);
        // 获取预览控制器
        surfaceHolder = surfaceView.getHolder();
        // 在我们的Activity运行的时候保证屏幕不黑或者屏保
        surfaceHolder.setKeepScreenOn(true);
        // 添加surfaceHolder预览监听器
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (surfaceHolder.getSurface() == null)
                    return;
                // surfaceChanged can arrive before InitCamera has opened a camera; the exception
                // from the null camera is caught below, and message 1 starts the preview later
                // instead.
                try {
                    // 设置参数并开始预览
                    setCameraParams();
                    camera.setDisplayOrientation(90);
                    camera.startPreview();
                    reAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        jgg = (JiuGongGeView) findViewById(R.id.jgg);
        // The grid is a windowWidth square, matching the square that saved photos are cropped to.
        RelativeLayout.LayoutParams jggLayoutParams = new RelativeLayout.LayoutParams(windowWidth, windowWidth);
        jgg.setLayoutParams(jggLayoutParams);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        flash = (ImageView) findViewById(R.id.flash);
        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFlash();
            }
        });
        switchCamera = (ImageView) findViewById(R.id.switch_camera);
        switchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        showJGG = (ImageView) findViewById(R.id.grid);
        showJGG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the grid only through alpha, so it keeps its place in the layout and can
                // be made fully opaque again.
                if (isShowJGG) {
                    jgg.setAlpha(0.0f);
                    isShowJGG = false;
                } else {
                    jgg.setAlpha(1.0f);
                    isShowJGG = true;
                }
            }
        });
        cancel = (ImageView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseCamera();
                finish();
            }
        });
        photography = (ImageView) findViewById(R.id.photography);
        photography.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // Flash, switch, grid and shutter stay disabled until message 1 reports an open camera.
        enableButton(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera is opened on every resume because onPause releases it; controls are disabled
        // again while it opens.
        if (checkCamera) {
            progressBar.setVisibility(View.VISIBLE);
            enableButton(false);
            showProgressDialog(new InitCamera(), null);
        } else
            showToast("无相机", context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera whenever the screen leaves the foreground; onResume opens it again.
        releaseCamera();
    }

    /**
     * Covers flash, switch camera, grid and shutter; cancel is left out, and its releaseCamera
     * call tolerates a null camera.
     */
    private void enableButton(boolean value) {
        flash.setEnabled(value);
        switchCamera.setEnabled(value);
        showJGG.setEnabled(value);
        photography.setEnabled(value);
    }

    /**
     * Requests JPEG stills at quality 100, and starts face detection only when the hardware
     * reports it can detect at least one face.
     */
    private void setCameraParams(){
        Camera.Parameters myParam = camera.getParameters();
        myParam.setPictureFormat(PixelFormat.JPEG);
        myParam.setJpegQuality(100);
        camera.setParameters(myParam);

        if(myParam.getMaxNumDetectedFaces() > 0)
            camera.startFaceDetection();
    }

    // 重新自动对焦
    public void reAutoFocus(){
        // Focuses only on the rear camera and only when autofocus exists. The callback ignores the
        // result, so this is a single focus pass.
        if (isSupportAutoFocus && cameraPosition == 0 && camera != null) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                }
            });
        }
    }

    // 闪光灯切换（仅后置摄像头）
    private void switchFlash() {
        // Each tap applies the mode in isFlash, records it in flashState and updates the icon,
        // giving off, on, auto, off and so on. On the front camera no parameter is set and only
        // the on icon is shown.
        if (cameraPosition == 0) {
            Camera.Parameters p = camera.getParameters();
            switch (isFlash) {
                case 0:
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    isFlash ++;
                    flashState = 0;
                    flash.setImageResource(R.drawable.flash_off);
                    break;
                case 1:
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    isFlash ++;
                    flashState = 1;
                    flash.setImageResource(R.drawable.flash_on);
                    break;
                case 2:
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    isFlash = 0;
                    flashState = 2;
                    flash.setImageResource(R.drawable.flash_auto);
                    break;
                default:
                    break;
            }
            camera.setParameters(p);
        } else
            flash.setImageResource(R.drawable.flash_on);
    }

    // 设置闪光灯模式
    private void setFlash() {
        // Reapplies flashState without advancing the cycle, so a camera opened again keeps the
        // last mode chosen on the rear camera.
        if (cameraPosition == 0) {
            Camera.Parameters p = camera.getParameters();
            switch (flashState) {
                case 0:
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flash.setImageResource(R.drawable.flash_off);
                    break;
                case 1:
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    flash.setImageResource(R.drawable.flash_on);
                    break;
                case 2:
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    flash.setImageResource(R.drawable.flash_auto);
                    break;
                default:
                    break;
            }
            camera.setParameters(p);
        } else
            flash.setImageResource(R.drawable.flash_on);
    }

    // 切换摄像头
    private void switchCamera() {
        // Releases the current camera first, then opens the other position and attaches it to the
        // same surface holder. Preview and picture sizes from message 1 are not set here, so the
        // new camera object keeps its default sizes.
        if (cameraPosition == 0) {
            releaseCamera();
            cameraPosition = 1;
            openCamera(cameraPosition);
            try {
                // If attaching fails, a toast is shown and the method returns without starting the
                // preview.
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                showToast("无前置摄像头", context);
                e.printStackTrace();
                return;
            }
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } else {
            releaseCamera();
            cameraPosition = 0;
            openCamera(cameraPosition);
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                showToast("无后置摄像头", context);
                e.printStackTrace();
                return;
            }
            camera.setDisplayOrientation(90);
            camera.startPreview();
        }
    }

    // 关闭相机
    private void releaseCamera() {
        // Clears the preview callback and stops the preview before release. Setting the field to
        // null is what the null checks elsewhere and the InitCamera loop test for.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // 打开相机
    private void openCamera(int cameraPosition) {
        try {
            // On failure the toast names the side that failed, and switchCamera releases and tries
            // the opposite position.
            camera = Camera.open(cameraPosition);
            setFlash();
        } catch (Exception e) {
            if (cameraPosition == 0)
                showToast("无后置摄像头", context);
            else
                showToast("无前置摄像头", context);
            switchCamera();
        }
    }

    // 拍照
    public void takePicture() {
        if (camera != null) {
            // One shot at a time: the camera refuses a second focus or shot while one is taken.
            // A saved photo closes the screen; otherwise onResume enables the button again.
            photography.setEnabled(false);
            // A rear camera with autofocus focuses first and shoots in the callback; otherwise the
            // picture is taken at once.
            if (cameraPosition == 0 && isSupportAutoFocus) {
                camera.autoFocus(autoFocusCallback);
            } else
                takePhoto();
        }
    }

    // 自动对焦监听
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Both branches lead to takePhoto, so a failed focus still takes the picture. This
            // callback is only registered when autofocus is supported.
            if (success)
                takePhoto();
            else if (isSupportAutoFocus)
                takePhoto();
        }
    };

    // 拍照
    private void takePhoto() {
        if (camera != null) {
            progressBar.setVisibility(View.VISIBLE);
            // Only the JPEG callback is given; raw and postview data are not requested.
            camera.takePicture(shutterCallback, null, null, MyPictureCallback);
        }
    }

    // 快门回调对象
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    // 回调照片对象
    private Camera.PictureCallback MyPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decoding and scaling a full-size JPEG is slow and memory-heavy, so it moves off the
            // callback onto its own thread.
            new SavePicture(data).start();
        }
    };

    // 保存图片
    private class SavePicture extends Thread {

        private byte[] data;

        public SavePicture(byte[] data) {
            this.data =  data;
        }

        @Override
        public void run() {
            try {
                // 第一次解码，获取图片尺寸
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds-only pass reads the picture size without allocating pixels, so the
                // sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data , 0, data .length, options);
                float realWidth = options.outWidth;
                float realHeight = options.outHeight;
                int sampleSize;
                // realHeight becomes the larger side, so a 4032 by 3024 JPEG uses 4032. Dividing
                // by STANDARD_PHOTO_WIDTH truncates to an integer, and a picture smaller than that
                // width gives 0, which becomes 1 (no subsampling).
                if (realHeight <= realWidth)
                    realHeight = realWidth;
                sampleSize = (int) (realHeight / ImageUtils.STANDARD_PHOTO_WIDTH);
                if (sampleSize <= 0)
                    sampleSize = 1;
                // 第二次解码，获取图片
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                Bitmap tempBitmap = BitmapFactory.decodeByteArray(data , 0, data .length, options);

                // 旋转图片
                if (cameraPosition == 0)
                    tempBitmap = ImageUtils.rotateBitmap(90, tempBitmap);
                else {
                    // Front pictures rotate by 270 degrees instead of the rear camera's 90, then
                    // pass through reverseBitmap with argument 0.
                    tempBitmap = ImageUtils.rotateBitmap(270, tempBitmap);
                    tempBitmap = ImageUtils.reverseBitmap(0, tempBitmap);
                }
                // Crops a width-by-width square from the top-left corner. This needs the rotated
                // bitmap to be at least as tall as it is wide, and the extra rows at the bottom
                // are dropped.
                tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getWidth());
                // Only a square wider than STANDARD_PHOTO_WIDTH is scaled to exactly that size;
                // smaller squares keep their size.
                if (tempBitmap.getWidth() > ImageUtils.STANDARD_PHOTO_WIDTH)
                    tempBitmap = ThumbnailUtils.extractThumbnail(tempBitmap, ImageUtils.STANDARD_PHOTO_WIDTH, ImageUtils.STANDARD_PHOTO_WIDTH);
                // The capture time in milliseconds becomes the key. msg.obj carries it to the
                // handler, which forwards it as the key extra.
                photoTime = System.currentTimeMillis();
                bitmapKey = photoTime + "";
                // 保存图片
                PhotoBitmapFactory.put(bitmapKey, tempBitmap);
                handler.obtainMessage(3, bitmapKey).sendToTarget();
            } catch (OutOfMemoryError e) {
                // Only OutOfMemoryError is caught; it becomes message 4, which shows a low-memory
                // toast on the main thread.
                handler.obtainMessage(4).sendToTarget();
            }
        }
    }

    /**
     * Created as a field on the main thread, so posts from the background threads run on the main
     * thread. Message 1 means a camera was opened, 3 means a photo was saved (with its key in
     * obj), and 4 means memory ran out.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressBar.setVisibility(View.GONE);
                enableButton(true);
                surfaceView.setClickable(true);

                try {
                    // 设置图片宽高
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.setDisplayOrientation(90);
                    Camera.Parameters cameraParameter = camera.getParameters();
                    List<Camera.Size> previewSizes = cameraParameter.getSupportedPreviewSizes();
                    // Sizes are tried widest first, and the first whose height-to-width ratio lies
                    // within 0.3 of 1 wins. For example, 1920 by 1080 (0.5625) fails and 1280 by
                    // 960 (0.75) is taken. With no match the default preview size stays.
                    Collections.sort(previewSizes, new siComparator());
                    for (Camera.Size size : previewSizes) {
                        if (Math.abs((float) size.height / (float) size.width - 1) < 0.3) {
                            cameraParameter.setPreviewSize(size.width, size.height);
                            break;
                        }
                    }
                    List<Camera.Size> pictureSizes = cameraParameter.getSupportedPictureSizes();
                    Collections.sort(pictureSizes, new siComparator());
                    for (Camera.Size s : pictureSizes) {
                        float w = (float) s.height / (float) s.width;
                        // Picture sizes must also have a height above the screen width: with
                        // windowWidth 1080, 4032 by 3024 (ratio 0.75, height 3024) is chosen
                        // before any smaller size.
                        if (windowWidth < s.height)
                            if (Math.abs(w - 1) < 0.3) {
                                cameraParameter.setPictureSize(s.width, s.height);
                                break;
                            }
                    }
                    // Sizes are applied in one call before setFlash, which reads the parameters
                    // back and sets them again with the flash mode.
                    camera.setParameters(cameraParameter);
                    setFlash();
                    camera.startPreview();
                    reAutoFocus();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    // Any runtime failure during setup is treated as missing camera permission,
                    // and the activity closes. The camera is released, so it is free again.
                    releaseCamera();
                    showToast("无法获取摄像头，请检查是否已经打开摄像头权限", context);
                    finish();
                }
            } else if (msg.what == 3) {
                try {
                    progressBar.setVisibility(View.GONE);

                    Photo photo = new Photo();
                    photo.setTime(photoTime);
                    Intent intent;
                    // The type extra picks the next screen. avatar goes to ClipAvatarActivity with
                    // avatar_type (3 if absent), plus the bid extra for type 2 only; any other
                    // value goes to PhotoActivity.
                    if (getIntent().getStringExtra("type").equals("avatar")) {
                        intent = new Intent(context, ClipAvatarActivity.class);
                        int type = getIntent().getIntExtra("avatar_type", 3);
                        if (type == 2)
                            intent.putExtra("bid", getIntent().getStringExtra("bid"));
                        intent.putExtra("avatar_type", type);
                    } else
                        intent = new Intent(context, PhotoActivity.class);
                    // Both targets receive the bitmap key, the isFromCamera flag, a Photo carrying
                    // the capture time, and the baby parcelable taken from this screen's intent.
                    intent.putExtra("key", (String) msg.obj);
                    intent.putExtra("isFromCamera", true);
                    intent.putExtra("photo", photo);

                    intent.putExtra("baby", (Parcelable) getIntent().getParcelableExtra("baby"));

                    // This screen finishes right after starting the next one, which takes over the
                    // saved photo.
                    startActivityForResult(intent, 1);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 4) {
                showToast("内存不足，请关闭一些应用程序后再试", context);
            }
        }
    };

    // 打开相机线程
    private class InitCamera extends Thread {
        @Override
        public void run() {
            // Keeps calling Camera.open for the current position until it returns a camera,
            // showing a toast after each failure, and only then posts message 1.
            while (camera == null) {
                try {
                    // 获取相机对象
                    camera = Camera.open(cameraPosition);
                } catch (Exception e) {
                    if (cameraPosition == 0)
                        showToast("无后置摄像头", context);
                    else
                        showToast("无前置摄像头", context);
                }
            }
            handler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Sorts both size lists in message 1 so that the first match found there is the widest one.
     */
    class siComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size o1, Camera.Size o2) {
            // Sorts by width in descending order. Sizes with equal widths keep their order.
            return Integer.compare(o2.width, o1.width);
        }
    }
}
