/*
 * Shows saved draft posts as cards with author, time and text, and their photos in a full-width
 * pager, plus, when there is more than one photo, a strip of small thumbnails under it. Each card
 * offers delete after confirmation in an action sheet, edit, which opens PostActivity with the
 * draft's photos and ids, and send, which posts the photos to the server, records the returned ids
 * and then deletes the draft. Thumbnails and pages are read from pre-scaled files in the draft
 * directory, named by photo id with .min and .max suffixes. The pager, strip and note label stay
 * in step: tapping a thumbnail turns the pager, and turning the pager moves the selection border,
 * the strip's scroll and the note shown. onViewRecycled undoes the views and listeners each bind
 * adds, so a holder can be bound again.
 */
package com.selbenia.bb.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.activity.PostActivity;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.model.Post;
import com.selbenia.bb.service.DraftService;
import com.selbenia.bb.service.FileService;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.utils.DateUtils;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.utils.ScreenUtils;
import com.selbenia.bb.views.CustomActionSheet;

import java.util.ArrayList;
import java.util.List;

public class DraftAdapter extends RecyclerView.Adapter {

    private String TAG = "DraftListAdapter";
    /**
     * Screen width in pixels; it is the pager height, which makes pages square, and the scroll
     * target that reaches the strip's right end.
     */
    private int maxWidth;
    private int minWidth;
    /**
     * currentPosition and toRight are fields of the adapter, so every card shares them. A thumbnail
     * tap reads its own card's page from that card's pager.
     */
    private int currentPosition;
    /**
     * Sets which way the next toggle at index 4 scrolls the strip: true scrolls to the right end,
     * false back to the start.
     */
    private boolean toRight = true;//右移还是左移
    private List<Post> posts;
    private App app;
    private DraftService draftService;
    private Context context;
    private Activity activity;
    private HttpRequest httpRequest;

    public DraftAdapter(List<Post> posts, Activity activity,Context context) {

        this.posts = posts;
        this.app = App.getApp();
        this.maxWidth = app.getScreenWidth();
        // Width of one strip cell, screen width minus 8dp split five ways so five thumbnails fill
        // the screen; with 8dp as 24px on a 1080px screen, (1080 - 24) / 5 = 211.
        this.minWidth = (maxWidth - ScreenUtils.dip2px(context,8))/5;
        this.draftService = ServiceFactory.create(DraftService.class);
        this.activity = activity;
        this.context = context;
        httpRequest = new HttpRequest(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_card_draft, parent, false);
        return new DraftViewHolder(v,maxWidth);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DraftAdapter.DraftViewHolder draftViewHolder = (DraftAdapter.DraftViewHolder) holder;

        // The listeners below capture this post and the bind-time position.
        final Post post = posts.get(position);
        draftViewHolder.time.setText(DateUtils.toString(post.getTime()));

        draftViewHolder.username.setText(post.getUsername());

        draftViewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomActionSheet actionSheet = new CustomActionSheet.Builder(context)
                        .setTitle("确定删除吗？")
                        .setOptionItemClickListener(new String[]{"确定"}, new CustomActionSheet.Builder.OptionItemClickListener() {
                            @Override
                            public void onItemClick(DialogInterface dialog, int position) {
                                // The action sheet has a single option, at index 0; the adapter's
                                // posts list is not changed here, and notifyDataSetChanged redraws
                                // from that list as it stands.
                                if (position == 0) {
                                    draftService.delete(post.getId());
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            }
                        }).setOptionTextColor(activity.getResources().getColor(R.color.dominant_hue))
                        .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCanceledOnTouchOutside(true).create();
                actionSheet.show();
            }
        });

        draftViewHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Baby baby = new Baby();
                baby.setId(post.getBid());
                baby.setUsername(post.getUsername());
                Intent intent = new Intent(context, PostActivity.class);

                // The cast needs getPhotos() to return an actual ArrayList, or it throws at
                // runtime.
                intent.putParcelableArrayListExtra("photoList", (ArrayList<? extends Parcelable>) post.getPhotos());

                intent.putExtra("isFromDraft", true);
                intent.putExtra("pid", post.getId());
                intent.putExtra("baby", baby);

                // The bind-time position goes to PostActivity so the result can point back at this
                // card.
                intent.putExtra("index",position);

                // Request code 1; the host activity receives the result.
                activity.startActivityForResult(intent,1);
            }
        });

        draftViewHolder.send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the baby id and the photo list; the response is a list of ids that the
                // handler below matches to the draft's photos by position.
                httpRequest.post(App.HTTP_HOST + "/diary/post",
                        ImmutableMap.of("bid", post.getBid(), "photos", post.getPhotos()), new ObjectListener<List<String>>() {
                            @Override
                            public void onResponse(List<String> response) {
                                FileService fileService = ServiceFactory.create(FileService.class);
                                int i = 0;
                                // The i-th returned id is paired with the i-th draft photo, so the
                                // response must keep the photos' order and hold no more ids than
                                // there are photos, or get(i) throws.
                                for (String pid : response) {
                                    fileService.put(post.getPhotos().get(i).getId(), pid, 1);
                                    i++;
                                }
                                // Only after the files were moved for upload, so the draft's file
                                // deletion finds none of them.
                                draftService.delete(post.getId());
                                notifyDataSetChanged();
                                Toast.makeText(context,"发布成功",Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

        String content = post.getContent();
        // Blank or whitespace-only text hides the content view; otherwise it is made visible
        // again, because holders are reused.
        if (content == null || content.trim().length() == 0)
            draftViewHolder.content.setVisibility(View.GONE);
        else{
            draftViewHolder.content.setText(content);
            draftViewHolder.content.setVisibility(View.VISIBLE);
        }

        final int size;

        final List<Photo> photoList = post.getPhotos();
        size = photoList.size();

        Log.e(TAG, photoList.size() + "图片");

        int padding = ScreenUtils.dip2px(context,2);
        // Strip cells are built only when there is more than one photo; a single photo appears
        // only in the pager.
        for (int i = 0; i < size; i++) {

            String pid = photoList.get(i).getId();
            Log.e(TAG, pid + "图片");

            final int index = i;

            if (size > 1) {
                View view = LayoutInflater.from(draftViewHolder.mGallery.getContext()).inflate(R.layout.view_gallery_item, null);
                ImageView img = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
                ViewGroup.LayoutParams lp = img.getLayoutParams();
                // Each image is the cell width minus the 2dp padding on both sides, so with a
                // 211px cell and 6px of padding it is 211 - 12 = 199px square.
                lp.width = minWidth - padding * 2;
                lp.height = minWidth - padding * 2;
                img.setLayoutParams(lp);

                // The strip reads the small .min file, the pager the large .max file.
                Bitmap minBitmap = ImageUtils.read(FileUtils.DRAFT_PATH + pid + ".min");
                img.setImageBitmap(minBitmap);
                // The first thumbnail starts with the selected border, matching the pager's first
                // page.
                if (i == 0) {
                    img.setBackgroundResource(R.drawable.image_border_select);
                } else {
                    img.setBackgroundResource(R.drawable.image_border_not_select);
                }
                view.setPadding(padding, padding, padding, padding);
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the thumbnail at index 4 while its page is showing toggles the
                        // strip between its two ends instead of turning the pager; any other tap
                        // selects that page, which runs onPageSelected below.
                        if (draftViewHolder.mViewPager.getCurrentItem() == index && index == 4) {
                            if (toRight) {
                                toRight = false;
                                draftViewHolder.scrollView.scrollTo(maxWidth, 0);
                            } else {
                                toRight = true;
                                draftViewHolder.scrollView.scrollTo(0, 0);
                            }
                        } else
                            draftViewHolder.mViewPager.setCurrentItem(index);
                    }
                });
                draftViewHolder.mGallery.addView(view);
            }
        }

        // Each bind gets a new pager adapter; pages are built on demand from the .max files and
        // removed from the container when destroyed.
        draftViewHolder.mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return size;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                String pid = post.getPhotos().get(position).getId();
                ImageView imageView = new ImageView(app);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(0xffeeeeee);

                Bitmap bitmap = ImageUtils.read(FileUtils.DRAFT_PATH + pid + ".max");
                imageView.setImageBitmap(bitmap);
                container.addView(imageView, 0);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((ImageView) object);
                System.gc();
            }
        });

        // With one or more photos, the note under the pager starts as the first photo's note and
        // is hidden when that note is blank.
        if (size == 0) {
            draftViewHolder.photoList.setVisibility(View.GONE);
        } else if (size == 1) {
            draftViewHolder.photoList.setVisibility(View.VISIBLE);
            String note = photoList.get(0).getNote();
            StringBuilder stringBuilder = new StringBuilder();

            if (note != null && !note.trim().isEmpty()) {
                stringBuilder.append(note);
            }
            String comment = stringBuilder.toString();
            if (comment.isEmpty())
                draftViewHolder.note.setVisibility(View.GONE);
            else {
                draftViewHolder.note.setText(comment);
                draftViewHolder.note.setVisibility(View.VISIBLE);
            }
        } else {
            draftViewHolder.photoList.setVisibility(View.VISIBLE);
            String note = photoList.get(0).getNote();
            StringBuilder stringBuilder = new StringBuilder();

            if (note != null && !note.trim().isEmpty()) {
                stringBuilder.append(note);
            }
            String comment = stringBuilder.toString();
            if (comment.isEmpty())
                draftViewHolder.note.setVisibility(View.GONE);
            else {
                draftViewHolder.note.setText(comment);
                draftViewHolder.note.setVisibility(View.VISIBLE);
            }
        }

        // The page listener is added only for multi-photo cards, since it reads strip children by
        // page position; recycle() clears it so listeners do not pile up on a reused pager.
        if (size > 1) {
            draftViewHolder.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentPosition = position;

                    // Clears every border and then marks the one at position; strip child i
                    // matches page i because both are built from the same photo list in order.
                    for (int i = 0; i < draftViewHolder.mGallery.getChildCount(); i++) {
                        RelativeLayout view = (RelativeLayout) draftViewHolder.mGallery.getChildAt(i);
                        ImageView image = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
                        image.setBackgroundResource(R.drawable.image_border_not_select);
                    }

                    RelativeLayout view = (RelativeLayout) draftViewHolder.mGallery.getChildAt(position);
                    ImageView image = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
                    image.setBackgroundResource(R.drawable.image_border_select);

                    // Arriving at page 4 from 3 scrolls the strip right and sets false; from 5,
                    // where toRight is already false, it scrolls back to the start and sets true.
                    // Pages below 4 reset to true and pages above 4 to false, with no scroll.
                    if (position < 4)
                        toRight = true;
                    else if (position == 4) {
                        if (toRight) {
                            toRight = false;
                            draftViewHolder.scrollView.scrollTo(maxWidth, 0);
                        } else {
                            toRight = true;
                            draftViewHolder.scrollView.scrollTo(0, 0);
                        }
                    } else
                        toRight = false;

                    // Shows the selected photo's note, hidden when blank.
                    Photo photo = post.getPhotos().get(position);
                    String note = photo.getNote();
                    StringBuilder stringBuilder = new StringBuilder();
                    if (note != null && !note.trim().isEmpty()) {
                        stringBuilder.append(note);
                    }
                    String comment = stringBuilder.toString();
                    if(comment.isEmpty())
                        draftViewHolder.note.setVisibility(View.GONE);
                    else
                    {
                        draftViewHolder.note.setText(comment);
                        draftViewHolder.note.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Starts on the first page, which matches the border set on thumbnail 0.
            draftViewHolder.mViewPager.setCurrentItem(0);
        }

        // No photos hides both the pager and the strip, and one photo hides the strip; recycle()
        // makes both visible again for the next bind.
        if (size == 0) {
            draftViewHolder.mViewPager.setVisibility(View.GONE);
            draftViewHolder.scrollView.setVisibility(View.GONE);
        } else if (size == 1) {
            draftViewHolder.scrollView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears what the last bind added before the holder is reused.
        DraftViewHolder postViewHolder = (DraftViewHolder) holder;
        postViewHolder.recycle();
    }

    public class DraftViewHolder extends RecyclerView.ViewHolder implements RecycleHolder {
        public ImageView avatar;
        public TextView username;
        public TextView content;
        public TextView time;
        public TextView publication;
        public TextView note;
        public View delete;
        public View edit;
        public View send;
        public LinearLayout mGallery;
        public ViewPager mViewPager;
        public HorizontalScrollView scrollView;
        public RelativeLayout photoList;

        public DraftViewHolder(View v, int screenWidth) {
            super(v);
            time = (TextView) v.findViewById(R.id.time);
            username = (TextView) v.findViewById(R.id.name);
            content = (TextView) v.findViewById(R.id.content);
            mGallery = (LinearLayout) v.findViewById(R.id.id_gallery);
            mViewPager = (ViewPager) v.findViewById(R.id.viewPager);
            scrollView = (HorizontalScrollView) v.findViewById(R.id.id_scroll);
            note = (TextView) v.findViewById(R.id.note);
            photoList = (RelativeLayout) v.findViewById(R.id.photo_list);

            // The pager's height equals the screen width so each page is square.
            ViewGroup.LayoutParams layoutParams = mViewPager.getLayoutParams();
            layoutParams.height = screenWidth;

            delete = v.findViewById(R.id.delete);
            edit = v.findViewById(R.id.edit);
            send = v.findViewById(R.id.send);
        }

        @Override
        public void recycle() {
            mGallery.removeAllViews();
            mViewPager.clearOnPageChangeListeners();
            mViewPager.removeAllViews();
            mViewPager.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }
}
