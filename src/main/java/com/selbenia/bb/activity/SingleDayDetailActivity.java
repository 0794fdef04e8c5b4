/*
 * Shows one diary entry of a baby: the date, likers, comments, a square photo pager and a
 * thumbnail strip. onCreate fetches the post and the baby separately by the ids in the intent.
 * reloadView is the single render pass: it rebuilds every section from the post field and binds
 * the action listeners again. Liking, commenting, replying, deleting a comment and returning from
 * the edit screen all call the server, change or replace the local post, and then run reloadView
 * again. Because of this, reloadView and all of its listeners need post to be non-null.
 */
package com.selbenia.bb.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableBiMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Comment;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.model.Post;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.utils.PathUtils;
import com.selbenia.bb.utils.ScreenUtils;
import com.selbenia.bb.utils.TextViewFormat;
import com.selbenia.bb.views.CustomActionSheet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class SingleDayDetailActivity extends BaseActivity {

    /**
     * Used for every JSON request and image download in this screen. Each callback's onResponse
     * runs with the parsed result.
     */
    private HttpRequest httpRequest;

    private Context context;

    private ImageView back;
    private TextView title;
    private TextView age;
    /**
     * Filled by the /baby/get response; the edit button passes whatever value has arrived by the
     * time it is tapped.
     */
    private Baby baby;
    /**
     * Set by each /diary/get response and changed in place by the like and comment callbacks;
     * reloadView reads only this object.
     */
    private Post post;

    private TextView yearAndMonth;
    private TextView day;
    private LinearLayout edit;

    private RelativeLayout photoList;
    private ViewPager viewPager;

    private LinearLayout gallery;
    private LinearLayout like;
    private LinearLayout comment;
    /**
     * Page last reported by onPageSelected; a thumbnail tap compares against it to spot a second
     * tap on the fifth thumbnail.
     */
    private int currentPosition;
    private HorizontalScrollView scrollView;

    /**
     * maxWidth is the screen width in pixels and minWidth is one fifth of it, so five thumbnail
     * cells fill the strip.
     */
    private int maxWidth;
    private int minWidth;
    /**
     * Direction of the next strip scroll when the fifth item is reached: true scrolls to the right
     * end, false back to the start.
     */
    private boolean toRight = true;

    private TextView note;
    private TextView username;

    private LinearLayout likerLayout;
    private TextView liker;
    private LinearLayout commentLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_day_detail);
        this.context = this;
        this.httpRequest = new HttpRequest(context);

        maxWidth = App.getApp().getScreenWidth();
        // For example, a 1080 px wide screen gives thumbnail cells of 1080 / 5 = 216 px.
        minWidth = maxWidth / 5;

        back = (ImageView) findViewById(R.id.back);

        title = (TextView) findViewById(R.id.title);
        yearAndMonth = (TextView) findViewById(R.id.yearAndMonth);
        day = (TextView) findViewById(R.id.day);
        age = (TextView) findViewById(R.id.age);

        photoList = (RelativeLayout) findViewById(R.id.photo_list);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        // Makes the pager square. The params object is changed in place before the first layout
        // pass, so no setLayoutParams call is needed.
        lp.height = App.getApp().getScreenWidth();

        note = (TextView) findViewById(R.id.note);
        username = (TextView) findViewById(R.id.username);
        scrollView = (HorizontalScrollView) findViewById(R.id.id_scroll);
        gallery = (LinearLayout) findViewById(R.id.id_gallery);

        likerLayout = (LinearLayout) findViewById(R.id.liker_layout);
        liker = (TextView) findViewById(R.id.liker);

        commentLayout = (LinearLayout) findViewById(R.id.comment_layout);
        edit = (LinearLayout) findViewById(R.id.edit);
        comment = (LinearLayout) findViewById(R.id.comment);
        like = (LinearLayout) findViewById(R.id.like);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the diary response closes this dialog. The baby request runs alongside it and may
        // finish before or after it.
        showProgressDialog(null, "正在获取数据");
        String did = getIntent().getStringExtra("did");
        httpRequest.post(App.HTTP_HOST + "/diary/get", ImmutableBiMap.of("did", did), new ObjectListener<Post>() {
            @Override
            public void onResponse(Post response) {
                post = response;
                reloadView();
                closeProgressDialog();
            }
        });

        String bid = getIntent().getStringExtra("bid");
        // Fills the header on its own; the title and age do not wait for the post.
        httpRequest.post(App.HTTP_HOST + "/baby/get", ImmutableBiMap.of("bid", bid), new ObjectListener<Baby>() {
            @Override
            public void onResponse(Baby response) {
                baby = response;
                title.setText(response.getUsername());
                age.setText(handleBirthday(response.getBirthday()));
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 from the edit screen reloads the diary as the server now has it, with
        // the other relations' photos. Any other result, including a cancel, leaves post unchanged.
        if (requestCode == 1 && resultCode == 1) {
            httpRequest.post(App.HTTP_HOST + "/diary/get", ImmutableBiMap.of("did", post.getId()), new ObjectListener<Post>() {
                @Override
                public void onResponse(Post response) {
                    post = response;
                    reloadView();
                }
            });
        }
    }

    /**
     * Each call clears the comment list and the thumbnail strip before filling them, sets a new
     * pager adapter, and swaps the listeners, so repeated calls do not stack views.
     */
    private void reloadView() {
        // The date is a number in yyyyMMdd form, for example 20160315, which gives "2016", "03"
        // and "15" below. It needs at least eight digits.
        String dateString = post.getDate() + "";

        yearAndMonth.setText(dateString.substring(0, 4) + "年" + dateString.substring(4, 6) + "月");
        day.setText(dateString.substring(6, 8));

        if (post.getLikers().size() == 0) {
            likerLayout.setVisibility(View.GONE);
        } else {
            likerLayout.setVisibility(View.VISIBLE);
            // Joins the names with a full-width comma and then cuts the trailing one: {"A","B"}
            // gives "A，B，" and then "A，B". The order is the set's own iteration order.
            String likers = "";
            for (String liker : post.getLikers()) {
                likers += liker + "，";
            }
            likers = likers.substring(0, likers.length() - 1);
            liker.setText(likers);
        }

        if (post.getComments().size() == 0) {
            commentLayout.setVisibility(View.GONE);
        } else {
            commentLayout.setVisibility(View.VISIBLE);
            commentLayout.removeAllViews();
            // 加载评论
            for (final Comment comment : post.getComments()) {

                View view = LayoutInflater.from(context).inflate(R.layout.view_single_comment, null);
                // targets and styles are parallel lists: the name at each index in targets is
                // passed to TextViewFormat with the style at the same index.
                List<String> targets = new ArrayList<>();
                List<Integer> styles = new ArrayList<>();
                String content;

                targets.add(comment.getSender() + ":");
                styles.add(R.style.NameInComment);

                // Without a recipient the text is "Sender:content". With one it reads "Sender: 回复
                // Recipient:content", and the recipient's "Recipient:" also gets the name style.
                if (comment.getRecipient() == null) {
                    content = comment.getSender() + ":" + comment.getContent();
                } else {
                    targets.add(comment.getRecipient() + ":");
                    styles.add(R.style.NameInComment);

                    content = comment.getSender() + ": 回复 " + comment.getRecipient() + ":" + comment.getContent();
                }

                SpannableStringBuilder spannableStringBuilder = new TextViewFormat(context, content, targets, styles).getResult();
                TextView textView = (TextView) view.findViewById(R.id.comment);
                textView.setText(spannableStringBuilder);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An owner value of 0 opens a reply dialog; any other value offers only a
                        // delete action sheet.
                        if (comment.getOwner() == 0) {
                            final Dialog dialog = new Dialog(v.getContext(), R.style.DialogWithEditText);
                            dialog.setContentView(R.layout.view_remark);

                            Window window = dialog.getWindow();
                            WindowManager.LayoutParams attributes = window.getAttributes();
                            attributes.width = App.getApp().getScreenWidth();
                            dialog.getWindow().setAttributes(attributes);

                            // Tapping the dialog's root view, outside the input row, closes it
                            // without sending.
                            dialog.findViewById(R.id.remark_root).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            final EditText remarkText = (EditText) dialog.findViewById(R.id.remark_text);
                            remarkText.setFocusable(true);
                            remarkText.requestFocus();
                            remarkText.setHint("回复" + comment.getSender());

                            TextView remarkConfirm = (TextView) dialog.findViewById(R.id.remark_confirm);
                            remarkConfirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Whitespace-only input shows a toast and leaves the dialog
                                    // open.
                                    String remarkString = remarkText.getText().toString().trim();
                                    if (remarkString.trim().isEmpty()) {
                                        Toast.makeText(context, "请输入评论", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // A reply sends the cid of the comment it answers. The
                                        // top-level comment below sends only did and content.
                                        httpRequest.post(App.HTTP_HOST + "/comment/save", ImmutableBiMap.of("did", post.getId(), "cid", comment.getId(), "content", remarkString), new ObjectListener<Comment>() {
                                            @Override
                                            public void onResponse(Comment response) {
                                                dialog.dismiss();
                                                // The comment the server returns is appended to the
                                                // local list and the screen is rebuilt, with no new
                                                // fetch of the post.
                                                post.getComments().add(response);
                                                reloadView();
                                            }
                                        });
                                    }
                                }
                            });

                            // Opens the soft keyboard together with the dialog so the focused
                            // field can be typed into at once.
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();
                        } else {//删除
                            String[] delete = {"删除"};
                            CustomActionSheet actionSheet = new CustomActionSheet.Builder(context).setOptionItemClickListener(delete, new CustomActionSheet.Builder.OptionItemClickListener() {
                                @Override
                                public void onItemClick(DialogInterface dialog, int position) {
                                    // The local removal happens only after the server call
                                    // succeeds. List.remove matches by Comment.equals, which is
                                    // identity unless Comment overrides it.
                                    httpRequest.post(App.HTTP_HOST + "/comment/delete", ImmutableBiMap.of("did", post.getId(), "cid", comment.getId()), new ObjectListener<Void>() {
                                        @Override
                                        public void onResponse(Void response) {
                                            dialog.dismiss();
                                            post.getComments().remove(comment);
                                            reloadView();
                                        }
                                    });

                                }
                            }).setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCanceledOnTouchOutside(true).create();
                            actionSheet.show();
                        }
                    }
                });

                commentLayout.addView(view);

            }
        }

        // Request code 1 here is the one onActivityResult checks. The cast needs getPhotos to
        // return an ArrayList at runtime.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Photo> photoList = post.getPhotos();
                Intent intent = new Intent(context, SingleDayEditActivity.class);
                intent.putParcelableArrayListExtra("photoList", (ArrayList) photoList);
                intent.putExtra("baby", baby);
                intent.putExtra("postDate", post.getDate());
                intent.putExtra("pid", post.getId());
                startActivityForResult(intent, 1);
            }
        });
        this.comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(v.getContext(), R.style.DialogWithEditText);
                dialog.setContentView(R.layout.view_remark);

                Window window = dialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.width = App.getApp().getScreenWidth();
                dialog.getWindow().setAttributes(attributes);

                dialog.findViewById(R.id.remark_root).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                final EditText remarkText = (EditText) dialog.findViewById(R.id.remark_text);
                remarkText.setFocusable(true);
                remarkText.requestFocus();

                TextView remarkConfirm = (TextView) dialog.findViewById(R.id.remark_confirm);
                remarkConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String remarkString = remarkText.getText().toString().trim();
                        if (remarkString.trim().isEmpty()) {
                            Toast.makeText(context, "请输入评论", Toast.LENGTH_SHORT).show();
                        } else {
                            httpRequest.post(App.HTTP_HOST + "/comment/save", ImmutableBiMap.of("did", post.getId(), "content", remarkString), new ObjectListener<Comment>() {
                                @Override
                                public void onResponse(Comment response) {
                                    dialog.dismiss();
                                    post.getComments().add(response);
                                    reloadView();
                                }
                            });
                        }
                    }
                });

                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        });
        this.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                // The post's like flag picks the endpoint: 0 sends like, anything else sends
                // unlike.
                if (post.getLike() == 0) {
                    url = App.HTTP_HOST + "/diary/like";
                } else {
                    url = App.HTTP_HOST + "/diary/unlike";
                }

                httpRequest.post(url, ImmutableBiMap.of("did", post.getId()), new ObjectListener<Set<String>>() {
                    @Override
                    public void onResponse(Set<String> likes) {
                        // The server's liker set replaces the local one, and the flag is flipped
                        // to 0 or 1 to match the action that was sent.
                        post.setLikers(likes);
                        post.setLike(post.getLike() == 0 ? 1 : 0);
                        reloadView();
                    }
                });
            }
        });

        final List<Photo> photos = post.getPhotos();

        // size is captured for the adapter's getCount, so the page count stays fixed until the
        // next reloadView builds a new adapter.
        final int size = photos.size();

        int padding = ScreenUtils.dip2px(context, 2);

        gallery.removeAllViews();
        for (int i = 0; i < size; i++) {
            final String pid = photos.get(i).getId();
            // The strip is built only when there are at least two photos. A single photo is shown
            // in the pager alone.
            if (size > 1) {
                View view = LayoutInflater.from(gallery.getContext()).inflate(R.layout.view_gallery_item, null);
                final ImageView img = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);

                ViewGroup.LayoutParams params = img.getLayoutParams();
                // The square cell is minWidth less padding on both sides. For example, with 216 px
                // cells and 6 px padding, that is 216 - 12 = 204 px.
                params.width = minWidth - padding * 2;
                params.height = minWidth - padding * 2;
                img.setLayoutParams(params);

                // Tries the local small-image cache first. On a miss it downloads the small image,
                // center-crops anything wider than minWidth to a minWidth square, shows it, and
                // writes it to the cache.
                Bitmap minBitmap = ImageUtils.read(FileUtils.MIN_PATH + pid);
                if (minBitmap == null) {
                    httpRequest.loadImage(App.IMAGE_HOST + "/min/" + PathUtils.to(pid) + "/" + pid, new ObjectListener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            Bitmap bitmap = response;
                            if (bitmap.getWidth() > minWidth) {
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, minWidth, minWidth);
                            }
                            img.setImageBitmap(bitmap);
                            //缓存小图
                            ImageUtils.saveMin(bitmap, pid);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed download shows the large placeholder image instead.
                            img.setImageBitmap(ImageUtils.getNullMax());
                        }
                    });
                } else {
                    img.setImageBitmap(minBitmap);
                }

                // The first thumbnail starts highlighted to match the pager, which is set to page
                // 0 further down.
                if (i == 0) {
                    img.setBackgroundResource(R.drawable.image_border_select);
                } else {
                    img.setBackgroundResource(R.drawable.image_border_not_select);
                }

                view.setPadding(padding, padding, padding, padding);
                view.setTag(i);

                final int k = i;
                view.setOnClickListener(new View.OnClickListener() {
                    // Tapping the fifth thumbnail (index 4) while it is already the current page
                    // toggles the strip between its right end and its start. Any other tap selects
                    // that page, and onPageSelected then updates the strip.
                    @Override
                    public void onClick(View v) {
                        //滑动五项所在scrollView
                        if (currentPosition == k && k == 4) {
                            if (toRight) {
                                toRight = false;
                                scrollView.scrollTo(maxWidth, 0);
                            } else {
                                toRight = true;
                                scrollView.scrollTo(0, 0);
                            }
                        } else {
                            viewPager.setCurrentItem(k);
                        }
                    }
                });
                gallery.addView(view);
            }
        }

        // Page views are created on demand. Each loads its large image from the cache, or
        // downloads it and stores it there.
        viewPager.setAdapter(new PagerAdapter() {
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
                // Reads post at instantiate time, not the list captured above. Both refer to the
                // same list until post is replaced, and replacing post runs reloadView, which sets
                // a new adapter.
                String pid = post.getPhotos().get(position).getId();
                final ImageView imageView = new ImageView(App.getApp());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(0xFFEEEEEE);

                Bitmap maxBitmap = ImageUtils.read(FileUtils.MAX_PATH + pid);
                if (maxBitmap == null) {
                    httpRequest.loadImage(App.IMAGE_HOST + "/max/" + PathUtils.to(pid) + "/" + pid, new ObjectListener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // Images wider than the screen are center-cropped to a screen-width
                            // square before they are shown and cached.
                            if (bitmap.getWidth() > maxWidth) {
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, maxWidth, maxWidth);
                            }
                            imageView.setImageBitmap(bitmap);
                            //缓存大图
                            ImageUtils.saveMax(bitmap, pid);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            imageView.setImageBitmap(ImageUtils.getNullMax());
                        }
                    });
                } else {
                    imageView.setImageBitmap(maxBitmap);
                }
                imageView.setImageBitmap(maxBitmap);
                // The returned view is its own page key, which is why isViewFromObject compares by
                // identity.
                container.addView(imageView, 0);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((ImageView) object);
                System.gc();
            }
        });

        // With one or more photos, the caption shows the first photo's note and uploader;
        // onPageSelected updates both for later pages.
        if (size == 0) {
            photoList.setVisibility(View.GONE);
        } else if (size == 1) {
            photoList.setVisibility(View.VISIBLE);
            Photo photo = photos.get(0);
            note.setText(photo.getNote());
            username.setText(photo.getUsername());
        } else {
            photoList.setVisibility(View.VISIBLE);
            Photo photo = photos.get(0);
            note.setText(photo.getNote());
            username.setText(photo.getUsername());
        }

        if (size > 1) {
            // reloadView runs again after each like or comment, so the listener of its last run is
            // dropped first.
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Clears the border on every thumbnail and then marks the selected one. The
                    // casts need the root of view_gallery_item to be a RelativeLayout. Index
                    // position is valid because this listener exists only when the strip holds one
                    // thumbnail per photo.
                    currentPosition = position;
                    for (int i = 0; i < gallery.getChildCount(); i++) {
                        RelativeLayout item = (RelativeLayout) gallery.getChildAt(i);
                        ImageView imageView = (ImageView) item.findViewById(R.id.id_index_gallery_item_image);
                        imageView.setBackgroundResource(R.drawable.image_border_not_select);
                    }
                    RelativeLayout item = (RelativeLayout) gallery.getChildAt(position);
                    ImageView imageView = (ImageView) item.findViewById(R.id.id_index_gallery_item_image);
                    imageView.setBackgroundResource(R.drawable.image_border_select);

                    // Pages 0 to 3 arm a scroll to the right and pages past 4 arm a scroll back.
                    // For example, going from 3 to 4 scrolls to the right end and sets toRight to
                    // false, while going from 5 to 4 scrolls to the start. scrollTo(maxWidth) is
                    // clamped to the strip's scroll range.
                    if (position < 4) {
                        toRight = true;
                    } else if (position == 4) {
                        if (toRight) {
                            toRight = false;
                            scrollView.scrollTo(maxWidth, 0);
                        } else {
                            toRight = true;
                            scrollView.scrollTo(0, 0);
                        }
                    } else {
                        toRight = false;
                    }

                    Photo photo = post.getPhotos().get(position);
                    note.setText(photo.getNote());
                    username.setText(photo.getUsername());
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Every rebuild, including one after a like or a comment, returns the pager to the
            // first photo.
            viewPager.setCurrentItem(0);
        }

        // No photos hide both the pager and the strip; one photo hides only the strip.
        if (size == 0) {
            viewPager.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        } else if (size == 1) {
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a yyyyMMdd birthday into an age of years and months, for example "1岁5个月". When both
     * are zero it gives a day count instead, and it returns an empty string if parsing fails.
     */
    private String handleBirthday(String birthday) {

        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date d1 = sdf.parse(birthday);
            Calendar cal = Calendar.getInstance();
            int yearNow = cal.get(Calendar.YEAR);
            int monthNow = cal.get(Calendar.MONTH) + 1;//月份从0开始，需要特殊处理
            int dayNow = cal.get(Calendar.DAY_OF_MONTH);
            // Days in the current month. On the last day of a month, dayNow < totalDayNow is
            // false, so that month counts as complete. For example, a birthday on Jan 31 gives 1
            // month on Feb 28 of a non-leap year.
            int totalDayNow = cal.getActualMaximum(Calendar.DATE);

            cal.setTime(d1);
            int yearBirth = cal.get(Calendar.YEAR);
            int monthBirth = cal.get(Calendar.MONTH) + 1;
            int dayBirth = cal.get(Calendar.DAY_OF_MONTH);

            int m = 0;
            int y = yearNow - yearBirth;

            // For example, born 2015-09-20 and today 2016-03-10 gives y = 1. Since 3 < 9, y drops
            // to 0, and since 10 < 20, m = 12 - 6 - 1 = 5. In the same month before the birth day,
            // y drops by one and m is 11.
            if (monthNow > monthBirth) {
                m = monthNow - monthBirth;
                if (dayNow < dayBirth && dayNow < totalDayNow) {
                    m--;
                }
            } else if (monthNow == monthBirth) {
                if (dayNow < dayBirth && dayNow < totalDayNow) {
                    y--;
                    m = 11;
                }
            } else {
                y--;
                if (dayNow < dayBirth && dayNow < totalDayNow) {
                    m = 12 - (monthBirth - monthNow) - 1;
                } else {
                    m = 12 - (monthBirth - monthNow);
                }
            }

            if (y != 0) {
                date += y + "岁";
            }
            if (m != 0) {
                date += m + "个月";
            }
            if (y == 0 && m == 0) {    //显示与出生相差的天数
                long intervalMilli = new Date().getTime() - d1.getTime();
                // Whole days since birth, truncated by dividing milliseconds by 86,400,000. For
                // example, 10.5 days gives "10天".
                int xcts = Integer.parseInt(String.valueOf(intervalMilli / (24 * 60 * 60 * 1000)));
                date += xcts + "天";
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
}
