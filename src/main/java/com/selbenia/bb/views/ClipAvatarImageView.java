/*
 * A square-crop image view that lets the user drag and pinch-zoom a bitmap, then renders the
 * visible square into a new bitmap. setOriginBitmap must be called first: it stores the bitmap and
 * context, creates the pinch midpoint and applies an initial scale so the shorter side fills the
 * screen width. onTouch turns each gesture into a candidate matrix built from the matrix saved at
 * gesture start. matrixCheck accepts the candidate only if the image stays between one and three
 * window widths, and it clamps the image edges to the view. clip draws the bitmap with the last
 * accepted matrix.
 */
package com.selbenia.bb.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selbenia.bb.utils.ScreenUtils;

public class ClipAvatarImageView extends ImageView implements View.OnTouchListener {

    //模式：NONE：无，DRAG：拖动，ZOOM：缩放
    private static final int NONE = 1, DRAG = 2, ZOOM = 3;

    //当前模式：无，拖动，缩放
    private int mode;

    /**
     * matrix is the accepted transform shown on screen and used by clip. matrix1 is the scratch
     * candidate tested by matrixCheck. savedMatrix is the snapshot taken at gesture start, which
     * each move rebuilds from.
     */
    private Matrix matrix = new Matrix();
    private Matrix matrix1 = new Matrix();
    private Matrix savedMatrix = new Matrix();

    //上次的坐标
    private float lastX;
    private float lastY;

    //上次的距离
    private double lastDistance;

    //窗口宽度（正方形）
    private int windowWidth;

    //旋转角度
    private float lastRotation;
    /**
     * Pinch centre in view coordinates. It is created in setOriginBitmap, so that call must come
     * before any pinch.
     */
    private PointF mid;

    private Context context;
    private Bitmap originBitmap;

    public ClipAvatarImageView(Context context) {
        super(context);
    }

    public ClipAvatarImageView(Context context, AttributeSet attrs) {
        // Only this constructor, the one used when the view is inflated from XML, switches to
        // matrix scaling and registers the view as its own touch listener.
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
    }

    public ClipAvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClipAvatarImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking the action strips the pointer index, so second-finger down and up events match
        // their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                lastX = event.getX();
                lastY = event.getY();
                // Each move reapplies the total offset from this down point to this snapshot.
                // Rejected moves therefore never pile up, and the next accepted move lands under
                // the finger.
                savedMatrix.set(matrix);
                break;
            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) {
                    matrix1.set(savedMatrix);
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    matrix1.postTranslate(dx, dy);
                    //不符合要求，将不做改变
                    if (matrixCheck()) {
                        matrix.set(matrix1);
                        this.setImageMatrix(matrix);
                    }
                } else if (mode == ZOOM) {
                    matrix1.set(savedMatrix);
                    double distance = getDistance(event);
                    // Ratio of the current finger spread to the spread when the second finger
                    // landed. For example, 200 px growing to 300 px gives 1.5, applied about the
                    // saved midpoint.
                    float scale = (float) (distance / lastDistance);
                    matrix1.postScale(scale, scale, mid.x, mid.y);
                    if (matrixCheck()) {
                        matrix.set(matrix1);
                        this.setImageMatrix(matrix);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                lastDistance = getDistance(event);
                // The snapshot is retaken so the zoom starts from wherever the drag left the
                // image.
                savedMatrix.set(matrix);

                setMid(mid, event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // After one of two fingers lifts, the remaining finger does nothing until a new
                // down event restarts dragging.
                mode = NONE;
                break;
        }
        return true;
    }

    public void setOriginBitmap(Bitmap bitmap, Context context) {
        originBitmap = bitmap;

        this.context = context;
        //缩放模式：无
        mode = NONE;
        mid = new PointF();

        this.setImageBitmap(originBitmap);

        setScaledMatrix();
    }

    private void setScaledMatrix() {
        Drawable drawable = getDrawable();
        if (null != drawable) {
            // windowWidth is the screen width in pixels. It is the side of the square crop window
            // used by matrixCheck and clip.
            windowWidth = ScreenUtils.getScreenWidth(context);

            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            float scale = 1.0f;
            // Scaling by the shorter side makes that side exactly the screen width. For example, a
            // 2000x1000 bitmap on a 1080-wide screen gets 1080/1000 = 1.08 and shows as 2160x1080.
            if (dw >= dh) {
                scale = windowWidth * 1.0f / dh;
            } else {
                scale = windowWidth * 1.0f / dw;
            }

            //将图片缩放到正方形，取较小者
            matrix = new Matrix();
            matrix.postTranslate(0, 0);
            matrix.postScale(scale, scale, 0, 0);
            this.setImageMatrix(matrix);
        }
    }

    /**
     * 用来测试点是否超出边界
     */
    private boolean matrixCheck() {
        // 通过矩阵求出原图四个顶点变换后的坐标，用上边两顶点间的距离作为当前宽度，
        // 左边两顶点间的距离作为当前高度
        float[] values = new float[9];
        matrix1.getValues(values);

        // Corners are the matrix applied to (x, y, 1). The distance from (0,0) to (width,0) gives
        // the displayed bitmap width, and from (0,0) to (0,height) its height.
        float TopLeftX = values[0] * 0 + values[1] * 0 + values[2];
        float TopLeftY = values[3] * 0 + values[4] * 0 + values[5];

        float TopRightX = values[0] * originBitmap.getWidth() + values[1] * 0 + values[2];
        float TopRightY = values[3] * originBitmap.getWidth() + values[4] * 0 + values[5];

        float BottomLeftX = values[0] * 0 + values[1] * originBitmap.getHeight() + values[2];
        float BottomLeftY = values[3] * 0 + values[4] * originBitmap.getHeight() + values[5];

        float BottomRightX = values[0] * originBitmap.getWidth() + values[1] * originBitmap.getHeight() + values[2];
        float BottomRightY = values[3] * originBitmap.getWidth() + values[4] * originBitmap.getHeight() + values[5];

        double width = Math.sqrt((TopLeftX - TopRightX) * (TopLeftX - TopRightX) + (TopLeftY - TopRightY) * (TopLeftY - TopRightY));
        double height = Math.sqrt((TopLeftX - BottomLeftX) * (TopLeftX - BottomLeftX) + (TopLeftY - BottomLeftY) * (TopLeftY - BottomLeftY));
        // 控制缩放：宽高都不能小于正方形
        if (width < windowWidth || height < windowWidth || width > 3 * windowWidth) {
            // Returning false leaves matrix untouched, so this drag or zoom step is ignored. The
            // upper bound stops zooming past three window widths.
            return false;
        }

        // 下面开始控制平移
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (null != d) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // mapRect gives the image's displayed bounds under the candidate matrix.
            matrix1.mapRect(rect);
        }
        float deltaX = 0;
        float deltaY = 0;

        // The vertical check below also compares against the view width, treating the view as
        // square. The 0.01 tolerance lets a rectangle that equals the width up to float rounding
        // still be clamped.
        int width1 = getWidth();

        // 图片不小于控件宽度时，不让左右边缘离开控件
        if (rect.width() + 0.01 >= width1) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < width1) {
                deltaX = width1 - rect.right;
            }
        }

        //竖直上下同理
        if (rect.height() + 0.01 >= width1) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }
            if (rect.bottom < width1) {
                deltaY = width1 - rect.bottom;
            }
        }

        // The clamp is applied to the candidate itself, so a drag that overshoots an edge is
        // pulled back flush instead of being refused.
        matrix1.postTranslate(deltaX, deltaY);

        return true;
    }

    //得到距离值
    private double getDistance(MotionEvent event) {
        // Only pointers 0 and 1 count; any further fingers are ignored.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    //得到旋转值
    private float getRotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    //得到中心点
    private void setMid(PointF point, MotionEvent event) {
        // The midpoint is the average of the first two pointers.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    //将所得到的拖动、缩放矩阵重新绘制、保存
    public Bitmap clip() {
        // The output is a windowWidth square in RGB_565, which has no alpha. Drawing with matrix
        // copies the part of the image lying over the square at the view origin, so the crop
        // matches what the user positioned.
        Bitmap clippedBitmap = Bitmap.createBitmap(windowWidth, windowWidth, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(clippedBitmap);
        canvas.drawBitmap(originBitmap, matrix, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return clippedBitmap;
    }

}
