/*
 * Builds a post of photos for one baby, shows the photos grouped by day, and either sends the post
 * to the server or keeps it as a draft. Photos arrive in the starting intent and later through
 * onNewIntent, and each batch is appended to photoList. setVolumeData then rebuilds volumeList for
 * the adapter from photoList, along with pathMap, which maps each path to its index. An edit
 * records editIndex so that the photo sent back replaces the old one. Sending runs Send, whose
 * status callback messages the handler; the handler waits for the returned photo ids, stores them
 * and then closes the screen.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.PostAdapter;
import com.selbenia.bb.listener.HttpStatusListener;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.model.Post;
import com.selbenia.bb.model.Volume;
import com.selbenia.bb.service.DeleteDraftFileService;
import com.selbenia.bb.service.DraftService;
import com.selbenia.bb.service.FileService;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.utils.ActivityUtils;
import com.selbenia.bb.utils.DateUtils;
import com.selbenia.bb.utils.GsonUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.views.CustomActionSheet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PostActivity extends BaseActivity {
    private Context context;
    private TextView cancel;
    private TextView post;
    private RecyclerView list;
    private PostAdapter postAdapter;
    private TextView name;
    private ImageView change;
    private HttpRequest httpRequest;
    /**
     * Stays null until the change button first loads it; after that it holds only babies whose
     * post flag is 1 and is reused without a new request.
     */
    private List<Baby> babyList;
    /**
     * All photos of the post in arrival order; this list is what gets sent, saved as a draft or
     * deleted, and volumeList is derived from it.
     */
    private List<Photo> photoList;
    /**
     * The adapter was given this same list object, so setVolumeData clears and refills it in place
     * rather than assigning a new list.
     */
    private List<Volume> volumeList;
    private DraftService draftService;
    /**
     * Maps a photo path to its index in photoList and is rebuilt by each setVolumeData; if two
     * photos share a path, the later index wins.
     */
    private Map<String, Integer> pathMap;
    private Baby baby;
    /**
     * Index in photoList of the photo being edited, or -1 when no edit is pending.
     */
    private int editIndex;
    /**
     * Ids returned by the server for the sent photos, paired by position with photoList in the
     * handler.
     */
    private List<String> pidList = new ArrayList<>();
    /**
     * Set by the data callback in Send and polled by the handler, which cannot rely on the data
     * arriving before the status.
     */
    private boolean isResponseFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        context = this;
        httpRequest = new HttpRequest(context);
        draftService = ServiceFactory.create(DraftService.class);
        photoList = new ArrayList<>();
        volumeList = new ArrayList<>();
        pathMap = new HashMap<>();
        editIndex = -1;
        cancel = (TextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAlert();
            }
        });
        post = (TextView) findViewById(R.id.post);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The upload runs in Send; the dialog is closed by the handler once a status has
                // been mapped to a message.
                showProgressDialog(new Send(), "正在提交发布");
            }
        });
        list = (RecyclerView) findViewById(R.id.list);
        postAdapter = new PostAdapter(context, volumeList);
        postAdapter.setOnImageClickListener(new PostAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(final String path) {
                photoEditAlert(path);
            }
        });
        postAdapter.setOnAddClickListener(new PostAdapter.OnAddClickListener() {
            @Override
            public void onAddClick() {
                postAlert();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setHasFixedSize(true);
        list.setAdapter(postAdapter);
        name = (TextView) findViewById(R.id.name);
        change = (ImageView) findViewById(R.id.change);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is fetched only on the first tap and filtered to babies whose post flag
                // is 1; later taps go straight to the chooser.
                if (babyList == null) {
                    showProgressDialog(null, "获取宝宝信息");
                    httpRequest.post(App.HTTP_HOST + "/baby/list", ImmutableMap.of("uid", App.getApp().getPhone()), new ObjectListener<List<Baby>>() {
                        @Override
                        public void onResponse(List<Baby> response) {
                            babyList = new ArrayList<>();
                            for (Baby baby : response) {
                                if (baby.getPost() == 1) {
                                    babyList.add(baby);
                                }
                            }
                            closeProgressDialog();
                            changeBabyAlert();
                        }
                    });
                } else {
                    changeBabyAlert();
                }
            }
        });
        // Both the baby and the first photos come from the starting intent. If photoList is
        // absent, setPhotoData(null) still builds the list, which then holds only the trailing
        // system volume.
        setBaby();
        List<Photo> photos = getIntent().getParcelableArrayListExtra("photoList");
        setPhotoData(photos);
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
    protected void onDestroy() {
        super.onDestroy();
        postAdapter.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the save-or-discard sheet instead of closing the screen, and the key counts
        // as handled only in that case.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelAlert();
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Photos come back here from the album, camera and photo-edit screens. setIntent is not
        // called, so the isFromDraft and pid checks still read the intent that started this
        // activity, and the chosen baby stays.
        ActivityUtils.getInstance().popAllActivity();
        List<Photo> list = intent.getParcelableArrayListExtra("photoList");
        // The old photo is removed first and the returned one is appended at the end, so photoList
        // [A, B, C] with editIndex 1 becomes [A, C, B'].
        if (editIndex != -1) {
            photoList.remove(editIndex);
            editIndex = -1;
        }
        setPhotoData(list);
    }

    /**
     * An empty Baby is used when the intent carries none, so baby is never null when its id and
     * username are read later.
     */
    private void setBaby() {
        if (getIntent().getParcelableExtra("baby") != null) {
            baby = getIntent().getParcelableExtra("baby");
            name.setText(baby.getUsername());
            System.out.println("获取宝宝信息：" + GsonUtils.toJson(baby));
        } else {
            baby = new Baby();
        }
    }

    private void setPhotoData(List<Photo> list) {
        if (list != null) {
            photoList.addAll(list);
        }
        setVolumeData();
    }

    /**
     * Groups photoList into one Volume per album date, newest first, and ends with a volume dated
     * "system". For example, two photos on one day and one on a later day give the later day's
     * volume with one path, then the earlier day's with two, then the system volume.
     */
    private void setVolumeData() {
        volumeList.clear();
        pathMap.clear();
        // Keys are "yyyy.MM.dd" dates, ordered as text, newest first.
        Map<String, Volume> photoMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });
        int i = 0;
        for (Photo photo : photoList) {
            // i tracks the position in photoList, so pathMap can later turn a tapped path back
            // into an index.
            pathMap.put(photo.getPath(), i);
            String date = DateUtils.toAlbumDate(photo.getTime());
            if (!photoMap.containsKey(date)) {
                Volume volume = new Volume();
                volume.setDate(date);
                photoMap.put(date, volume);
            }
            // Within a day, paths keep the order they have in photoList.
            photoMap.get(date).getPaths().add(photo.getPath());
            i++;
        }
        Collection<Volume> values = photoMap.values();
        for (Volume volume : values) {
            volumeList.add(volume);
        }
        // This volume is always added last, so volumeList is never empty, even when photoList is.
        Volume volume = new Volume();
        volume.setDate("system");
        volumeList.add(volume);
        postAdapter.notifyDataSetChanged();
    }

    /**
     * Option 0 discards and option 1 saves a draft. Either way, the sheet then closes every
     * stacked activity and returns photoList and the incoming index with result code 1.
     */
    private void cancelAlert() {
        String[] options = new String[]{"不保存", "保存为草稿"};
        CustomActionSheet actionSheet = new CustomActionSheet.Builder(context)
                .setOptionItemClickListener(options, new CustomActionSheet.Builder.OptionItemClickListener() {
                    @Override
                    public void onItemClick(DialogInterface dialog, int itemPosition) {
                        if (itemPosition == 0) {
                            // A post opened from a draft keeps its files when discarded; only a
                            // new post's photos are passed to DeleteDraftFileService.
                            if (!getIntent().getBooleanExtra("isFromDraft", false)) {
                                cleanData();
                            }
                        } else {
                            Post post = new Post();
                            // A draft that is saved again keeps the id it was opened with, while a
                            // new draft takes the current time in milliseconds as its id.
                            if (getIntent().getBooleanExtra("isFromDraft", false)) {
                                post.setId(getIntent().getStringExtra("pid"));
                            } else {
                                post.setId(System.currentTimeMillis() + "");
                            }
                            post.setTime(System.currentTimeMillis());
                            post.setBid(baby.getId());
                            post.setUsername(baby.getUsername());
                            post.setPhotos(photoList);
                            // The day is stored as the digits yyyyMMdd read as an int, so later
                            // days compare as larger numbers.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                            String string = sdf.format(new Date());
                            int date = Integer.parseInt(string);
                            post.setDate(date);
                            draftService.save(post);
                        }
                        ActivityUtils.getInstance().popAllActivity();
                        dialog.dismiss();
                        Intent intent = new Intent();
                        // The cast holds because onCreate assigns photoList an ArrayList.
                        intent.putParcelableArrayListExtra("photoList", (ArrayList<? extends Parcelable>) photoList);
                        intent.putExtra("index", getIntent().getIntExtra("index", 0));
                        setResult(1, intent);
                        finish();
                    }
                })
                .setOptionTextColor(getResources().getColor(R.color.dominant_hue))
                .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCanceledOnTouchOutside(true)
                .create();
        actionSheet.show();
    }

    private void cleanData() {
        new DeleteDraftFileService(photoList).start();
    }

    /**
     * Sends the chosen baby's id and the whole photoList. The data listener fills pidList and sets
     * isResponseFinished. The status listener maps "1" to message 1, "-1" to message 2 and any
     * other status to message 3.
     */
    private class Send extends Thread {
        @Override
        public void run() {
            httpRequest.post(App.HTTP_HOST + "/diary/post", ImmutableMap.of("bid", baby.getId(), "photos", photoList), new ObjectListener<List<String>>() {
                @Override
                public void onResponse(List<String> response) {
                    pidList = new ArrayList<>();
                    for (String pid : response) {
                        pidList.add(pid);
                        System.out.println("pid is " + pid);
                    }
                    isResponseFinished = true;
                }
            }, new HttpStatusListener() {
                @Override
                public void onResponse(String status) {
                    if (status.equals("1")) {
                        System.out.println("status is " + status);
                        handler.obtainMessage(1).sendToTarget();
                    } else if (status.equals("-1")) {
                        System.out.println("status is " + status);
                        handler.obtainMessage(2).sendToTarget();
                    } else {
                        System.out.println("status is " + status);
                        handler.obtainMessage(3).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * On message 1, the handler waits for pidList, stores each id against the photo at the same
     * position, and deletes the source draft if there is one. It then refreshes the main screen
     * and finishes. Messages 2 and 3 only close the dialog and show why posting was refused: the
     * family link was removed by the main account, or the user lacks permission.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Poll every second until the photo ids of the post have arrived
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResponseFinished) {
                            FileService fileService = ServiceFactory.create(FileService.class);
                            int i = 0;
                            // i walks photoList in step with pidList, so the returned ids are
                            // taken to follow the order in which the photos were sent.
                            for (String pid : pidList) {
                                fileService.put(photoList.get(i).getId(), pid, 1);
                                i++;
                            }
                            if (getIntent().getBooleanExtra("isFromDraft", false)) {
                                draftService.delete(getIntent().getStringExtra("pid"));
                            }
                            ActivityUtils.getInstance().popAllActivity();
                            closeProgressDialog();
                            App.getApp().getOnRefreshListener().refresh(MainActivity.FRESH_INDEX);
                            finish();
                        } else {
                            // Reposts this same Runnable, so the check repeats once a second until
                            // isResponseFinished is true.
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 0);
            } else if (msg.what == 2) {
                closeProgressDialog();
                showToast("您和宝宝的亲友关系被主账号解除了", context);
            } else {
                closeProgressDialog();
                showToast("您没有权限发布宝宝的照片", context);
            }
        };
    };

    /**
     * Options are built in babyList order, so the chosen position indexes babyList directly. A
     * choice updates the shown name and the baby used for later drafts and posts.
     */
    private void changeBabyAlert() {
        String[] options = new String[babyList.size()];
        for (int i = 0; i < babyList.size(); i++) {
            options[i] = babyList.get(i).getUsername();
        }
        CustomActionSheet actionSheet = new CustomActionSheet.Builder(context)
                .setTitle("发布到")
                .setOptionItemClickListener(options, new CustomActionSheet.Builder.OptionItemClickListener() {
                    @Override
                    public void onItemClick(DialogInterface dialog, int itemPosition) {
                        name.setText(babyList.get(itemPosition).getUsername());
                        baby = babyList.get(itemPosition);
                        dialog.dismiss();
                    }
                })
                .setOptionTextColor(getResources().getColor(R.color.dominant_hue))
                .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCanceledOnTouchOutside(true)
                .create();
        actionSheet.show();
    }

    /**
     * Offers the album or the camera; the chosen screen is started normally, and its photos come
     * back through onNewIntent.
     */
    private void postAlert() {
        final String[] options = {"从相册中选择", "拍照"};
        CustomActionSheet customActionSheet = new CustomActionSheet.Builder(context)
                .setOptionItemClickListener(options, new CustomActionSheet.Builder.OptionItemClickListener() {
                    @Override
                    public void onItemClick(DialogInterface dialog, int itemPosition) {
                        // An edit left without saving sent nothing back, so no photo waits to be
                        // replaced by what these screens send.
                        editIndex = -1;
                        if (itemPosition == 0) {
                            dialog.dismiss();
                            Intent intent = new Intent(context, AlbumActivity.class);
                            startActivity(intent);
                        } else if (itemPosition == 1) {
                            dialog.dismiss();
                            Intent intent = new Intent(context, CameraActivity.class);
                            intent.putExtra("type" , "post");
                            startActivity(intent);
                        }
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

    /**
     * Finds the tapped photo's index through pathMap. Edit opens PhotoActivity with only that
     * photo and leaves editIndex set for onNewIntent. Delete removes the photo and its file, then
     * either redraws the list or closes the screen if no photos remain.
     */
    private void photoEditAlert(final String path) {
        final String[] options = {"修改", "删除"};
        CustomActionSheet customActionSheet = new CustomActionSheet.Builder(context)
                .setTitle("请选择操作")
                .setOptionItemClickListener(options, new CustomActionSheet.Builder.OptionItemClickListener() {
                    @Override
                    public void onItemClick(DialogInterface dialog, int itemPosition) {
                        // editIndex is set before either option runs; delete resets it right away,
                        // while edit leaves it pending.
                        editIndex = pathMap.get(path);
                        // The one-photo list is copied before any removal, so on delete it still
                        // holds the removed photo for file deletion.
                        final List<Photo> list = new ArrayList<Photo>();
                        list.add(photoList.get(editIndex));
                        if (itemPosition == 0) {
                            dialog.dismiss();
                            Intent intent = new Intent(context, PhotoActivity.class);
                            intent.putParcelableArrayListExtra("photoList", (ArrayList<? extends Parcelable>) list);
                            intent.putExtra("isEdit", true);
                            startActivity(intent);
                        } else if (itemPosition == 1) {
                            dialog.dismiss();
                            photoList.remove(editIndex);
                            editIndex = -1;
                            // With no photos left, the screen closes directly without showing the
                            // save-or-discard sheet.
                            if (photoList.size() > 0) {
                                setPhotoData(null);
                            } else {
                                ActivityUtils.getInstance().popAllActivity();
                                finish();
                            }
                            new DeleteDraftFileService(list).start();
                        }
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
