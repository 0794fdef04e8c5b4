/*
 * Shows notification cards built from Message objects, each with a rounded avatar, the sender, an
 * action text chosen by message type, the recipient, a comment, a time and a photo thumbnail. The
 * thumbnail comes from a local file named by the photo id. If that file is missing, a placeholder
 * is shown and the image is fetched through one shared HttpRequest, shrunk if wide and saved for
 * later binds. Answers are matched to cards through the photo view's tag. Tapping the thumbnail
 * opens SingleDayDetailActivity for the message's did and bid. The message list is held by
 * reference, so its size and contents are read at bind time.
 */
package com.selbenia.bb.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.activity.SingleDayDetailActivity;
import com.selbenia.bb.model.Message;
import com.selbenia.bb.utils.DateUtils;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.utils.PathUtils;

import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private List<Message> list;
    private HttpRequest httpRequest;
    /**
     * Thumbnail side length: one fifth of the screen width, for example 216 px on a 1080 px
     * screen.
     */
    private int minWidth;

    public NoticeAdapter(Activity activity, List<Message> list) {
        this.activity = activity;
        this.list = list;
        // One request object is shared by every bind of this adapter.
        this.httpRequest = new HttpRequest(activity);
        this.minWidth = App.getApp().getScreenWidth() / 5;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false, so the card's XML layout params apply and
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_card_notice, parent, false);
        return new NoticeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NoticeViewHolder noticeViewHolder = (NoticeViewHolder) holder;
        final Message message = list.get(position);

        // getRoundBitmap reads the bitmap's width, so the avatar read here must be non-null.
        noticeViewHolder.avatar.setImageBitmap(getRoundBitmap(ImageUtils.readAvatar(message.getUid(), 1)));
        noticeViewHolder.sender.setText(message.getSender());
        String type = "";
        // Types 0 to 3 pick an action text; type 4, and any value not listed, leave it empty.
        switch (message.getType()) {
            case 0:
                type = "上传了照片";
                break;
            case 1:
                type = "赞了";
                break;
            case 2:
                type = "评论了";
                break;
            case 3:
                type = "回复";
                break;
            case 4:
                type = "";
                break;
        }
        noticeViewHolder.type.setText(type);
        noticeViewHolder.recipient.setText(message.getRecipient());
        noticeViewHolder.comment.setText(message.getComment());
        noticeViewHolder.time.setText(DateUtils.toString(message.getTime()));

        final String pid = message.getPid();
        // Null means the thumbnail is not in the local file cache yet.
        Bitmap min = ImageUtils.read(FileUtils.MIN_PATH + pid);
        // A reused card may be bound again before the download answers. The tag names the photo
        // the card shows now, and only its answer is put on the card.
        noticeViewHolder.photo.setTag(pid);
        if (min == null) {
            noticeViewHolder.photo.setImageBitmap(ImageUtils.getNullMin());
            // The URL is the image host, /min/, the folder PathUtils derives from pid, then pid
            // itself.
            httpRequest.loadImage(App.IMAGE_HOST + "/min/" + PathUtils.to(pid) + "/" + pid, new ObjectListener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // extractThumbnail scales and centre-crops to a minWidth square; images no
                    // wider than minWidth are kept as they are.
                    if (response.getWidth() > minWidth) {
                        response = ThumbnailUtils.extractThumbnail(response, minWidth, minWidth);
                    }
                    if (pid.equals(noticeViewHolder.photo.getTag())) {
                        noticeViewHolder.photo.setImageBitmap(response);
                    }
                    // Saved even when the card now shows another photo, so the next bind of this
                    // pid reads it from the file instead of downloading it.
                    ImageUtils.saveMin(response, pid);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Nothing is cached on failure, so the next bind of this pid requests it
                    // again.
                    if (pid.equals(noticeViewHolder.photo.getTag())) {
                        noticeViewHolder.photo.setImageBitmap(ImageUtils.getNullMax());
                    }
                }
            });
        } else {
            noticeViewHolder.photo.setImageBitmap(min);
        }

        // Captured per bind, and the click listener is replaced each time, so a recycled card
        // opens the message it currently shows.
        final String did = message.getDid();
        final String bid = message.getBid();
        noticeViewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SingleDayDetailActivity.class);
                intent.putExtra("did", did);
                intent.putExtra("bid", bid);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private class NoticeViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView sender;
        private TextView type;
        private TextView recipient;
        private TextView comment;
        private TextView time;
        private ImageView photo;

        public NoticeViewHolder(View view) {
            super(view);

            avatar = (ImageView) view.findViewById(R.id.avatar);
            sender = (TextView) view.findViewById(R.id.sender);
            type = (TextView) view.findViewById(R.id.type);
            recipient = (TextView) view.findViewById(R.id.recipient);
            comment = (TextView) view.findViewById(R.id.comment);
            time = (TextView) view.findViewById(R.id.time);
            photo = (ImageView) view.findViewById(R.id.photo);
        }
    }

    /**
     * Rounds the corners by first drawing an opaque white rounded rectangle with a 12 px radius.
     * Drawing the bitmap with SRC_IN then keeps its pixels only where that shape is opaque. The
     * result has the input's size, and ARGB_8888 gives the transparent corners an alpha channel.
     */
    private Bitmap getRoundBitmap(Bitmap bitmap) {
        Bitmap output = null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = activity.getResources().getColor(R.color.white);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so the area outside the rounded shape stays
        // empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
