/*
 * Renders a RecyclerView of dated diary posts below a single header row that shows the baby.
 * Position 0 is the header; every later position p binds the post at index p - 1 of the posts
 * list. A post card shows the date, the baby's age, likers, a story, comments and a photo pager
 * with a thumbnail strip. Taps on story, comment, like and delete send a request through the
 * shared HttpRequest. On success the callback changes the post in the posts list and calls
 * notifyDataSetChanged, so the new state appears by rebinding rather than by editing views
 * directly. The fields toRight and currentPosition are single values shared by every card's pager.
 */
package com.selbenia.bb.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableBiMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.activity.SingleDayEditActivity;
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

public class PostListAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private App app;
    /**
     * The adapter keeps the list reference it was given, so the success callbacks below change
     * that same list object.
     */
    protected List<Post> posts;
    /**
     * Built once from the activity and reused by every request and image load in every card.
     */
    private final HttpRequest httpRequest;
    /**
     * Set to the page last selected in any card's pager; one value for all cards.
     */
    private int currentPosition;
    /**
     * Full screen width. Pager images wider than this are cut down to a maxWidth square, and the
     * thumbnail strip scrolls by this amount.
     */
    private int maxWidth;
    /**
     * One fifth of the screen width, using integer division, so five thumbnails fill the screen.
     * For example, a width of 1080 gives 216.
     */
    private int minWidth;
    /**
     * Scroll direction flag for the thumbnail strip, shared by all cards. When the fifth thumbnail
     * (index 4) is reached, it picks between scrolling to maxWidth and scrolling back to 0, and
     * then flips.
     */
    private boolean toRight = true;
    /**
     * Stays null until setBaby is called. The header, the age label and the owner checks read it.
     */
    private Baby baby;

    /**
     * Accepts a raw List whose elements are used as Post. The width fields are fixed here from the
     * screen width at construction time.
     */
    public PostListAdapter(Activity activity, List posts) {
        this.posts = posts;
        this.activity = activity;
        this.app = App.getApp();
        this.httpRequest = new HttpRequest(activity);
        this.maxWidth = App.getApp().getScreenWidth();
        this.minWidth = maxWidth / 5;
    }

    /**
     * Rebinds every row, so the header and each card's age label pick up the new baby.
     */
    public void setBaby(Baby baby) {
        this.baby = baby;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the header at position 0 gets type 0; every post row gets type 1.
        return position > 0 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 1 inflates a post card whose holder is given the screen width; type 0 inflates the
        // header layout.
        if (viewType > 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_post, parent, false);
            holder = new PostViewHolder(view, maxWidth);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_view, parent, false);
            holder = new HomeViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (position > 0) {
            // Shifts past the header. For example, adapter position 3 binds posts.get(2).
            final int postPosition = position - 1;
            final PostViewHolder postViewHolder = (PostViewHolder) holder;
            final Post post = posts.get(postPosition);

            // A post with a null or empty photo list only switches the card's views by
            // setAllViewVisibility(0) and returns, so none of the fields below are bound for it.
            if (post.getPhotos() == null || post.getPhotos().size() == 0) {
                postViewHolder.setAllViewVisibility(0);
                return;
            } else {
                postViewHolder.setAllViewVisibility(1);
            }

            // When the baby or its birthday is null, the age text keeps whatever it held before.
            if (this.baby != null && this.baby.getBirthday() != null) {
                postViewHolder.age.setText(handleBirthday(this.baby.getBirthday()));
            }

            // The date is treated as an 8-digit yyyyMMdd string. For example, 20180315 shows
            // "2018年03月" and the day "15". A shorter string throws
            // StringIndexOutOfBoundsException.
            String dateString = post.getDate() + "";
            postViewHolder.yearAndMonth.setText(dateString.substring(0, 4) + "年" + dateString.substring(4, 6) + "月");
            postViewHolder.day.setText(dateString.substring(6, 8));

            // Names are joined with a full-width comma, and the trailing comma is cut off. For
            // example, likers A and B give "A，B，", which becomes "A，B".
            if (post.getLikers().size() == 0) {
                postViewHolder.likerLayout.setVisibility(View.GONE);
            } else {
                postViewHolder.likerLayout.setVisibility(View.VISIBLE);
                String likers = "";
                for (String liker : post.getLikers()) {
                    likers += liker + "，";
                }
                likers = likers.substring(0, likers.length() - 1);
                postViewHolder.liker.setText(likers);
            }

            // Here baby is read without a null check, so binding a card with photos needs setBaby
            // to have been called first.
            if (post.getContent() == null || post.getContent().isEmpty()) {
                //如果设置为owner不能写故事，则隐藏故事输入框
                if (baby.getOwner() == 0) {
                    // An empty story with owner 0 hides the story area. Any other owner value
                    // shows a prompt that opens the input dialog.
                    postViewHolder.storyLayout.setVisibility(View.GONE);
                } else {
                    postViewHolder.storyLayout.setVisibility(View.VISIBLE);
                    postViewHolder.story.setText("给今天讲个故事吧");
                    postViewHolder.story.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is stretched to the full screen width. The same setup is
                            // repeated for each of the four input dialogs in this method.
                            final Dialog dialog = new Dialog(v.getContext(), R.style.DialogWithEditText);
                            dialog.setContentView(R.layout.view_remark);
                            Window dialogWindow = dialog.getWindow();
                            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                            layoutParams.width = App.getApp().getScreenWidth();
                            dialog.getWindow().setAttributes(layoutParams);

                            // A tap on the dialog's root view dismisses it without saving.
                            dialog.findViewById(R.id.remark_root).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            // The field takes focus here, and SOFT_INPUT_STATE_VISIBLE is set
                            // before show(), so the keyboard opens with the dialog.
                            final EditText remarkText = (EditText) dialog.findViewById(R.id.remark_text);
                            remarkText.setFocusable(true);
                            remarkText.requestFocus();
                            remarkText.setHint("给今天讲个故事吧");

                            TextView remarkConfirm = (TextView) dialog.findViewById(R.id.remark_confirm);
                            remarkConfirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Input is trimmed. Blank input only shows a toast and leaves
                                    // the dialog open.
                                    final String remarkString = remarkText.getText().toString().trim();
                                    if (remarkString.trim().isEmpty()) {
                                        Toast.makeText(activity, "请输入故事", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Sends the post id and story text. On success the dialog
                                        // closes, and the text is stored on the post at the index
                                        // captured when the card was bound.
                                        httpRequest.post(
                                                App.HTTP_HOST + "/diary/save/content",
                                                ImmutableBiMap
                                                        .of("did", post.getId(),
                                                                "content", remarkString),
                                                new ObjectListener<Void>() {
                                                    @Override
                                                    public void onResponse(Void response) {
                                                        dialog.dismiss();
                                                        // The story is updated locally instead of fetching
                                                        // the post again. The rebind then takes the
                                                        // story-present branch for this post.
                                                        posts.get(postPosition).setContent(remarkString);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                    }
                                }
                            });

                            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();
                        }
                    });
                }
            } else {
                // An existing story is always shown. Only owner 1 gets an edit dialog; any other
                // value gets a listener that does nothing.
                postViewHolder.storyLayout.setVisibility(View.VISIBLE);
                postViewHolder.story.setText(post.getContent());

                if (baby.getOwner() == 1) {
                    postViewHolder.story.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog dialog = new Dialog(v.getContext(), R.style.DialogWithEditText);
                            dialog.setContentView(R.layout.view_remark);
                            Window dialogWindow = dialog.getWindow();
                            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                            layoutParams.width = App.getApp().getScreenWidth();
                            dialog.getWindow().setAttributes(layoutParams);

                            dialog.findViewById(R.id.remark_root).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            final EditText remarkText = (EditText) dialog.findViewById(R.id.remark_text);
                            remarkText.setFocusable(true);
                            remarkText.requestFocus();
                            // The current story is only the hint, so the field starts empty.
                            // Saving replaces the whole story with the newly typed text.
                            remarkText.setHint(post.getContent());
                            TextView remarkConfirm = (TextView) dialog.findViewById(R.id.remark_confirm);
                            remarkConfirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final String remarkString = remarkText.getText().toString().trim();
                                    if (remarkString.trim().isEmpty()) {
                                        Toast.makeText(activity, "请输入故事", Toast.LENGTH_SHORT).show();
                                    } else {
                                        httpRequest.post(
                                                App.HTTP_HOST + "/diary/save/content",
                                                ImmutableBiMap
                                                        .of("did", post.getId(),
                                                                "content", remarkString),
                                                new ObjectListener<Void>() {
                                                    @Override
                                                    public void onResponse(Void response) {
                                                        dialog.dismiss();
                                                        posts.get(postPosition).setContent(remarkString);
                                                        notifyDataSetChanged();
                                                    }
                                                });
                                    }
                                }
                            });
                            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();
                        }
                    });
                } else {
                    // Setting a listener replaces any edit listener this recycled holder may still
                    // carry from another post.
                    postViewHolder.story.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            }

            if (post.getComments().size() == 0) {
                postViewHolder.commentLayout.setVisibility(View.GONE);
            } else {
                postViewHolder.commentLayout.setVisibility(View.VISIBLE);

                // Each comment gets its own inflated row. The targets and styles lists are
                // parallel: each name prefix is paired with the style at the same index.
                for (final Comment comment : post.getComments()) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.view_single_comment, null);
                    List<String> targets = new ArrayList<>();
                    List<Integer> styles = new ArrayList<>();
                    targets.add(comment.getSender() + ":");
                    styles.add(R.style.NameInComment);
                    String whole;
                    // Without a recipient, sender A and content hi give "A:hi". With recipient B
                    // they give "A: 回复 B:hi", and both "A:" and "B:" become styled targets.
                    if (comment.getRecipient() == null) {
                        whole = comment.getSender() + ":" + comment.getContent();
                    } else {
                        targets.add(comment.getRecipient() + ":");
                        styles.add(R.style.NameInComment);
                        whole = comment.getSender() + ": 回复 " + comment.getRecipient() + ":" + comment.getContent();
                    }

                    // The whole text, the targets and the styles are passed to TextViewFormat, and
                    // its result is set as the comment text.
                    SpannableStringBuilder spannableStringBuilder = new TextViewFormat(activity, whole, targets, styles).getResult();
                    TextView textView = (TextView) view.findViewById(R.id.comment);
                    textView.setText(spannableStringBuilder);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Owner 0 opens a reply dialog addressed to the sender. Any other
                            // value opens an action sheet whose only option is delete.
                            if (comment.getOwner() == 0) {
                                final Dialog dialog = new Dialog(v.getContext(), R.style.DialogWithEditText);
                                dialog.setContentView(R.layout.view_remark);
                                Window dialogWindow = dialog.getWindow();
                                WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                                layoutParams.width = App.getApp().getScreenWidth();
                                dialog.getWindow().setAttributes(layoutParams);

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
                                        final String remarkString = remarkText.getText().toString().trim();
                                        if (remarkString.trim().isEmpty()) {
                                            Toast.makeText(activity, "请输入评论", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // A reply also sends the id of the comment being
                                            // answered. The Comment returned by the server is
                                            // appended to the post's comments.
                                            httpRequest.post(
                                                    App.HTTP_HOST + "/comment/save",
                                                    ImmutableBiMap
                                                            .of("did", post.getId(),
                                                                    "cid", comment.getId(),
                                                                    "content", remarkString),
                                                    new ObjectListener<Comment>() {
                                                        @Override
                                                        public void onResponse(Comment response) {
                                                            dialog.dismiss();
                                                            posts.get(postPosition).getComments().add(response);
                                                            notifyDataSetChanged();
                                                        }
                                                    });
                                        }
                                    }
                                });
                                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                dialog.show();
                            } else {
                                // The sheet has a single option, so itemPosition is not checked
                                // and any item click deletes.
                                String[] options = {"删除"};
                                CustomActionSheet customActionSheet = new CustomActionSheet.Builder(activity)
                                        .setOptionItemClickListener(options, new CustomActionSheet.Builder.OptionItemClickListener() {
                                            @Override
                                            public void onItemClick(final DialogInterface dialog, int itemPosition) {
                                                // The delete request sends the post id and comment
                                                // id. On success the sheet closes, the comment is
                                                // removed from the list, and the rows are rebound.
                                                httpRequest.post(
                                                        App.HTTP_HOST + "/comment/delete",
                                                        ImmutableBiMap
                                                                .of("did", post.getId(),
                                                                        "cid", comment.getId()),
                                                        new ObjectListener<Void>() {
                                                            @Override
                                                            public void onResponse(Void response) {
                                                                dialog.dismiss();
                                                                // List.remove(Object) removes the first element
                                                                // equal to this comment object.
                                                                posts.get(postPosition).getComments().remove(comment);
                                                                notifyDataSetChanged();
                                                            }
                                                        });
                                            }
                                        }).setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setCanceledOnTouchOutside(true)
                                        .create();
                                customActionSheet.show();
                            }
                        }
                    });
                    postViewHolder.commentLayout.addView(view);
                }
            }

            // Opens the day editor with this post's photos, the baby, the date and the id. Request
            // code 1 returns the result to the activity's onActivityResult.
            postViewHolder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Photo> photoList = post.getPhotos();
                    Intent intent = new Intent(activity, SingleDayEditActivity.class);
                    // putParcelableArrayListExtra needs an ArrayList, so the photo list must
                    // actually be an ArrayList; any other List type throws ClassCastException.
                    intent.putParcelableArrayListExtra("photoList", (ArrayList) photoList);
                    intent.putExtra("baby", baby);
                    intent.putExtra("postDate", post.getDate());
                    intent.putExtra("pid", post.getId());
                    activity.startActivityForResult(intent, 1);
                }
            });

            // Writes a top-level comment. Unlike the reply at 301, no cid is sent, and the
            // returned Comment is appended.
            postViewHolder.comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(v.getContext(), R.style.DialogWithEditText);
                    dialog.setContentView(R.layout.view_remark);
                    Window dialogWindow = dialog.getWindow();
                    WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                    layoutParams.width = App.getApp().getScreenWidth();
                    dialog.getWindow().setAttributes(layoutParams);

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
                            final String remarkString = remarkText.getText().toString().trim();
                            if (remarkString.trim().isEmpty()) {
                                Toast.makeText(activity, "请输入评论", Toast.LENGTH_SHORT).show();
                            } else {
                                httpRequest.post(
                                        App.HTTP_HOST + "/comment/save",
                                        ImmutableBiMap
                                                .of("did", post.getId(),
                                                        "content", remarkString),
                                        new ObjectListener<Comment>() {
                                            @Override
                                            public void onResponse(Comment response) {
                                                dialog.dismiss();
                                                posts.get(postPosition).getComments().add(response);
                                                notifyDataSetChanged();
                                            }
                                        });
                            }
                        }
                    });

                    dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                }
            });

            postViewHolder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("点赞");
                    String url;
                    // The current like flag picks the endpoint. A flag of 0 posts to /diary/like
                    // and sets the flag to 1; any other value posts to /diary/unlike and sets it
                    // to 0.
                    if (post.getLike() == 0) {
                        url = App.HTTP_HOST + "/diary/like";
                    } else {
                        url = App.HTTP_HOST + "/diary/unlike";
                    }
                    httpRequest.post(url,
                            ImmutableBiMap
                                    .of("did", post.getId()),
                            new ObjectListener<Set<String>>() {
                                @Override
                                public void onResponse(Set<String> response) {
                                    System.out.println("点赞返回");
                                    // The server returns the full liker set, which replaces the
                                    // local one, so the liker line is rebuilt on rebind.
                                    posts.get(postPosition).setLikers(response);
                                    posts.get(postPosition).setLike(post.getLike() == 0 ? 1 : 0);
                                    notifyDataSetChanged();
                                }
                            });
                }
            });

            final List<Photo> photoList = post.getPhotos();
            final int size = photoList.size();
            // A 2dp gap converted to pixels, used on each side of a thumbnail.
            final int padding = ScreenUtils.dip2px(activity, 2f);

            for (int i = 0; i < size; i++) {
                final String pid = photoList.get(i).getId();

                // The thumbnail strip is built only when a post has more than one photo; a single
                // photo is shown in the pager alone.
                if (size > 1) {
                    View view = LayoutInflater.from(postViewHolder.gallery.getContext()).inflate(R.layout.view_gallery_item, null);
                    final ImageView img = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                    // Square thumbnails sized to one fifth of the screen minus padding on both
                    // sides. For example, with minWidth 216 and padding 4 px, the side is 208.
                    lp.width = minWidth - padding * 2;
                    lp.height = minWidth - padding * 2;
                    img.setLayoutParams(lp);
                    // Thumbnails are read from the local min cache first. On a miss they load from
                    // the server's /min/ path, are cropped to a minWidth square if wider, shown,
                    // and saved to the cache. A load error shows ImageUtils.getNullMax().
                    Bitmap minBitmap = ImageUtils.read(FileUtils.MIN_PATH + pid);

                    if (minBitmap == null) {
                        httpRequest.loadImage(
                                App.IMAGE_HOST + "/min/" + PathUtils.to(pid) + "/" + pid,
                                new ObjectListener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        if (bitmap.getWidth() > minWidth) {
                                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, minWidth, minWidth);
                                        }
                                        img.setImageBitmap(bitmap);
                                        ImageUtils.saveMin(bitmap, pid);
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        img.setImageBitmap(ImageUtils.getNullMax());
                                    }
                                });
                    } else {
                        img.setImageBitmap(minBitmap);
                    }

                    // The first thumbnail starts with the selected border, to match pager item 0
                    // being shown first.
                    if (i == 0) {
                        img.setBackgroundResource(R.drawable.image_border_select);
                    } else {
                        img.setBackgroundResource(R.drawable.image_border_not_select);
                    }

                    view.setPadding(padding, padding, padding, padding);
                    view.setTag(i);

                    // Copies i into a final variable so the click listener can use it.
                    final int k = i;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the fifth thumbnail while its page is already showing
                            // toggles the strip between its start and maxWidth. Any other tap
                            // moves the pager, which fires onPageSelected to update the borders
                            // and caption.
                            if (postViewHolder.viewPager.getCurrentItem() == k && k == 4) {
                                if (toRight) {
                                    toRight = false;
                                    postViewHolder.scrollView.scrollTo(maxWidth, 0);
                                } else {
                                    toRight = true;
                                    postViewHolder.scrollView.scrollTo(0, 0);
                                }
                            } else {
                                postViewHolder.viewPager.setCurrentItem(k);
                            }
                        }
                    });
                    // Thumbnails are added in photo order, so a gallery child's index equals its
                    // page index, which onPageSelected relies on.
                    postViewHolder.gallery.addView(view);
                }
            }

            // A new PagerAdapter is set on every bind. Its page count is fixed to the photo count
            // captured at that moment.
            postViewHolder.viewPager.setAdapter(new PagerAdapter() {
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
                    // Each page reads the post's current photo list by position when it is
                    // created.
                    final String pid = post.getPhotos().get(position).getId();

                    // A pale gray background shows until a bitmap is set. CENTER_CROP fills the
                    // page.
                    final ImageView imageView = new ImageView(app);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setBackgroundColor(0xFFEEEEEE);
                    // Same cache-then-network flow as the thumbnails, but using the max cache, the
                    // /max/ path and maxWidth as the crop size.
                    Bitmap bitmap = ImageUtils.read(FileUtils.MAX_PATH + pid);
                    if (bitmap == null) {
                        httpRequest.loadImage(
                                App.IMAGE_HOST + "/max/" + PathUtils.to(pid) + "/" + pid,
                                new ObjectListener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        if (bitmap.getWidth() > maxWidth) {
                                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, maxWidth, maxWidth);
                                        }
                                        imageView.setImageBitmap(bitmap);
                                        ImageUtils.saveMax(bitmap, pid);
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        imageView.setImageBitmap(ImageUtils.getNullMax());
                                    }
                                });
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                    imageView.setImageBitmap(bitmap);

                    // The ImageView is both the page and its key, so isViewFromObject only needs
                    // to compare identities.
                    container.addView(imageView, 0);
                    return imageView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Removes the page's view and asks the JVM to collect garbage.
                    container.removeView((ImageView) object);
                    System.gc();
                }
            });

            if (size == 0) {
                postViewHolder.photoList.setVisibility(View.GONE);
            } else if (size == 1) {
                // The caption and author start with the first photo's values, matching the first
                // page shown.
                postViewHolder.photoList.setVisibility(View.VISIBLE);
                Photo photo = photoList.get(0);
                postViewHolder.note.setText(photo.getNote());
                postViewHolder.username.setText(photo.getUsername());
            } else {
                postViewHolder.photoList.setVisibility(View.VISIBLE);
                Photo photo = photoList.get(0);
                postViewHolder.note.setText(photo.getNote());
                postViewHolder.username.setText(photo.getUsername());
            }

            // Page tracking is only attached when there is a thumbnail strip to keep in sync.
            if (size > 1) {
                //监听图片切换
                postViewHolder.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        currentPosition = position;
                        // Every thumbnail border is reset first, then only the border at the
                        // selected index is marked.
                        for (int index = 0; index < postViewHolder.gallery.getChildCount(); index++) {
                            RelativeLayout view = (RelativeLayout) postViewHolder.gallery.getChildAt(index);
                            ImageView mImg = (ImageView) view
                                    .findViewById(R.id.id_index_gallery_item_image);
                            mImg.setBackgroundResource(R.drawable.image_border_not_select);
                        }

                        RelativeLayout view = (RelativeLayout) postViewHolder.gallery.getChildAt(position);
                        ImageView mImg = (ImageView) view
                                .findViewById(R.id.id_index_gallery_item_image);
                        mImg.setBackgroundResource(R.drawable.image_border_select);

                        // Pages before index 4 set toRight to true, and pages after it set it to
                        // false. For example, moving from page 3 to 4 scrolls the strip to
                        // maxWidth and sets toRight to false. Moving from page 5 to 4 finds
                        // toRight false, scrolls back to 0 and sets it to true.
                        if (position < 4) {
                            toRight = true;
                        } else if (position == 4) {
                            if (toRight) {
                                toRight = false;
                                postViewHolder.scrollView.scrollTo(maxWidth, 0);
                            } else {
                                toRight = true;
                                postViewHolder.scrollView.scrollTo(0, 0);
                            }
                        } else {
                            toRight = false;
                        }

                        // The caption and author follow the selected photo.
                        Photo photo = post.getPhotos().get(position);
                        postViewHolder.note.setText(photo.getNote());
                        postViewHolder.username.setText(photo.getUsername());
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                //默认显示第一页
                postViewHolder.viewPager.setCurrentItem(0);//将当前页设置为0
            }


            // With one photo only the pager stays visible and the thumbnail strip is hidden.
            if (size == 0) {
                postViewHolder.viewPager.setVisibility(View.GONE);
                postViewHolder.scrollView.setVisibility(View.GONE);
            } else if (size == 1) {
                postViewHolder.scrollView.setVisibility(View.GONE);
            }
        } else {
            // The header is filled only once a baby is set; until then it keeps its inflated
            // state.
            HomeViewHolder viewHolder = (HomeViewHolder)holder;
            if (baby != null) {
                viewHolder.init(baby);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The header always takes one slot, so a null list still yields one item, and n posts
        // yield n + 1 items.
        return posts == null ? 1 : posts.size() + 1;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Every holder, header and post card alike, is cast to RecycleHolder, so both holder
        // classes must implement it or recycling throws ClassCastException.
        RecycleHolder postViewHolder = (RecycleHolder) holder;
        postViewHolder.recycle();
    }

    /**
     * Turns a yyyyMMdd birthday into an age: years with 岁, then months with 个月, and days with 天
     * only when both are zero. If the birthday cannot be parsed, it returns an empty string.
     */
    private String handleBirthday(String birthdayString) {
        SimpleDateFormat birthdayFormat = new SimpleDateFormat("yyyyMMdd");
        String showString = "";
        try {
            Date birthDate = birthdayFormat.parse(birthdayString);
            Calendar calendar = Calendar.getInstance();
            int nowYear = 0;
            int nowMonth = 0;
            int nowMaxDay = 0;
            int nowDay = 0;
            nowYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to give months 1 to 12.
            nowMonth = calendar.get(Calendar.MONTH) + 1;
            nowDay = calendar.get(Calendar.DATE);
            // This is the last day of the current month. A day that is short of the birthday still
            // counts as a completed month when today is that last day. For example, a birth day of
            // 31 still completes a month on February 28.
            nowMaxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // The same Calendar is reused for the birth date after today's fields have been read
            // from it.
            calendar.setTime(birthDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int yearAge = nowYear - year;
            int monthAge = 0;
            // For example, birthday 20160110 and today 20180315 give yearAge 2 and monthAge 2.
            // Because 15 is not less than 10, nothing is subtracted, so the result is "2岁2个月".
            if (nowMonth > month) {
                monthAge = nowMonth - month;
                if (nowDay < day && nowDay < nowMaxDay) {
                    monthAge = monthAge - 1;
                }
            } else if (nowMonth == month) {
                // Same month but not yet the birth day means one year less and 11 months. For
                // example, birthday 20170320 and today 20180315 give "11个月".
                if (nowDay < day && nowDay < nowMaxDay) {
                    yearAge = yearAge - 1;
                    monthAge = 11;
                }
            } else {
                // An earlier month than the birth month means the year is not complete. For
                // example, birthday 20170820 and today 20180315 give yearAge 0 and monthAge 12 - 5
                // - 1 = 6, since day 15 is before day 20.
                yearAge = yearAge - 1;
                if (nowDay < day && nowDay < nowMaxDay) {
                    monthAge = 12 - (month - nowMonth) - 1;
                } else {
                    monthAge = 12 - (month - nowMonth);
                }
            }

            // Zero parts are left out, so an exact first birthday shows only "1岁".
            if (yearAge != 0) {
                showString += yearAge + "岁";
            }
            if (monthAge != 0) {
                showString += monthAge + "个月";
            }
            if (yearAge == 0 && monthAge == 0) {
                // Elapsed milliseconds are divided by one day and truncated. For example, ten days
                // and five hours give 10, shown as "10天".
                long time = new Date().getTime() - birthDate.getTime();
                long day1 = time / (24 * 60 * 60 * 1000);
                int newAge = Integer.parseInt(String.valueOf(day1));
                showString += newAge + "天";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return showString;
    }

}
