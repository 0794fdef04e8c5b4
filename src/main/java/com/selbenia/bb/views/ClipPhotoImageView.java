/*
 * A crop view that lets the user pan an enlarged bitmap with one or more fingers, then cuts a
 * square out of the original bitmap at the panned offset. setOriginBitmap scales the bitmap so its
 * shorter side matches the screen width. setOriginBitmapWithMatrix instead restores a given matrix
 * and scale, and pairs with getScaleMatrix and getScale. Each move shifts scaleMatrix, and
 * checkBorder pulls the edges back inside the view. clip then divides the on-screen offset by
 * scale to find the bitmap pixels to keep.
 */
package com.selbenia.bb.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selbenia.bb.utils.ScreenUtils;

public class ClipPhotoImageView extends ImageView implements View.OnTouchListener {
    private Context context;
    //图片矩阵控制
    private Matrix scaleMatrix;

    //拖动时用来记录上一次触摸的点的坐标
    private float lastX;
    private float lastY;
    //触屏点的个数
    private int lastPointerCount = 0;

    //原始图
    private Bitmap originBitmap;

    /**
     * Factor from bitmap pixels to view pixels. clip relies on it matching the scale inside
     * scaleMatrix.
     */
    private float scale;

    public ClipPhotoImageView(Context context) {
        super(context);
    }

    public ClipPhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor switches to matrix scaling and registers the view as its own touch
        // listener.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
    }

    public ClipPhotoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClipPhotoImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOriginBitmap(Bitmap bitmap, Context context) {
        originBitmap = bitmap;

        this.context = context;

        this.setImageBitmap(originBitmap);

        setScaleMatrix();
    }

    public void setOriginBitmapWithMatrix(Bitmap bitmap, Context context, Matrix matrix, float scale) {
        originBitmap = bitmap;

        this.context = context;

        // The matrix is stored as given, not copied, so later pans change the caller's instance.
        // No border check runs here.
        scaleMatrix = matrix;
        this.scale = scale;

        this.setImageBitmap(originBitmap);
        this.setImageMatrix(scaleMatrix);
    }

    /**
     * 初始化缩放操作
     */
    private void setScaleMatrix() {
        Drawable drawable = getDrawable();
        if (null != drawable) {
            int width1 = ScreenUtils.getScreenWidth(context);

            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            scale = 1.0f;
            if (dw >= dh) {
                // As in the avatar view, the shorter side becomes the screen width. For example, a
                // 1000x1500 bitmap on a 1080-wide screen gets 1.08 and shows as 1080x1620.
                scale = width1 * 1.0f / dh;
            } else {
                scale = width1 * 1.0f / dw;
            }

            //将图片缩放到正方形，取较小者
            scaleMatrix = new Matrix();
            scaleMatrix.postTranslate(0, 0);
            scaleMatrix.postScale(scale, scale, 0, 0);

            checkBorder();

            this.setImageMatrix(scaleMatrix);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = 0, y = 0;

        //得到多个触屏点的x和y均值
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;

        //触屏点个数变化时，重新记录上次的坐标
        if (pointerCount != lastPointerCount) {
            // Without this reset, adding or lifting a finger would shift the average, and the
            // image would jump by that shift.
            lastX = x;
            lastY = y;
        }
        lastPointerCount = pointerCount;
        // The raw action is compared, so second-finger events match no case; only the
        // pointer-count reset above handles them.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // dx is opposite to the finger's motion and is negated again at postTranslate, so
                // the image follows the finger.
                float dx = lastX - x;
                float dy = lastY - y;
                if (getDrawable() != null) {
                    //得到所处区域
                    RectF rectF = getMatrixRectF();

                    //x、y方向上的偏移控制
                    if (rectF.width() <= ScreenUtils.getScreenWidth(context)) {
                        // An axis no larger than the screen width cannot pan. A landscape image
                        // after the initial scale therefore pans only horizontally.
                        dx = 0;
                    }
                    if (rectF.height() <= ScreenUtils.getScreenWidth(context)) {
                        dy = 0;
                    }
                    scaleMatrix.postTranslate(-dx, -dy);

                    checkBorder();

                    this.setImageMatrix(scaleMatrix);
                }

                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting the count makes the next touch re-seed lastX and lastY instead of
                // computing a move from the previous gesture.
                lastPointerCount = 0;
                break;
        }

        return true;
    }

    /**
     * 得到所处区域
     */
    public RectF getMatrixRectF() {
        // Returns an empty rectangle at the origin when there is no drawable.
        Matrix matrix = scaleMatrix;
        RectF rectF = new RectF();
        Drawable d = getDrawable();

        if (null != d) {
            rectF.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rectF);
        }

        return rectF;
    }

    public float getScale() {
        return scale;
    }

    public Matrix getScaleMatrix() {
        return scaleMatrix;
    }

    /**
     * 与当前ImageView对应进行边框与位置控制
     */
    private void checkBorder() {
        // When the image covers the view on an axis, any gap at either edge is closed by shifting
        // the image back. The vertical axis also uses the view width.
        RectF rectF = getMatrixRectF();
        float deltaX = 0;
        float deltaY = 0;

        int width1 = getWidth();

        //x方向上的边界控制
        if (rectF.width() + 0.01 >= width1) {
            if (rectF.left > 0) {
                deltaX = -rectF.left;
            }
            if (rectF.right < width1) {
                deltaX = width1 - rectF.right;
            }
        }

        //y方向上的同理
        if (rectF.height() + 0.01 >= width1) {
            if (rectF.top > 0) {
                deltaY = -rectF.top;
            }
            if (rectF.bottom < width1) {
                deltaY = width1 - rectF.bottom;
            }
        }

        scaleMatrix.postTranslate(deltaX, deltaY);
    }

    public Bitmap clip() {
        // Offsets are the view's left and top converted to bitmap pixels. For example, left -540
        // at scale 1.08 gives startX 500.
        int startX = (int) (Math.abs(getMatrixRectF().left) / scale);
        int startY = (int) (Math.abs(getMatrixRectF().top) / scale);

        int tempwidth = originBitmap.getWidth() - startX;
        int tempHeight = originBitmap.getHeight() - startY;
        // The crop is the largest square that fits from the start point to the bitmap's right and
        // bottom edges. For example, a 2000x1000 bitmap from (500,0) gives 1000.
        int size = tempwidth > tempHeight ? tempHeight : tempwidth;

        try {
            // On success originBitmap is replaced by the crop, so another clip works on the
            // cropped image. On failure the uncut bitmap is returned.
            originBitmap = Bitmap.createBitmap(originBitmap, startX, startY, size, size);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return originBitmap;
    }
}
