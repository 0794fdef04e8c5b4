/*
 * Photo picker. onCreate queries MediaStore for JPEGs whose width and height are both at least the
 * screen width. It groups them by day into Volume lists, one for camera photos (path under
 * /DCIM/Camera/) and one for all others, and shows each list in an AlbumFragment on a two-page
 * ViewPager. Both fragments share one AlbumSelectListener, which records picked paths in pathSet
 * and their dates in dateList. In avatar mode each pick goes straight to ClipAvatarActivity.
 * Otherwise picks add up, the confirm button shows the count, and confirm sends the built Photo
 * list with the "baby" extra to PhotoActivity.
 */
package com.selbenia.bb.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.fragment.AlbumFragment;
import com.selbenia.bb.listener.AlbumSelectListener;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.model.Volume;
import com.selbenia.bb.utils.ActivityUtils;
import com.selbenia.bb.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AlbumActivity extends AppCompatActivity {

    // 保持选取顺序，与 dateList 一一对应
    private Set<String> pathSet = new LinkedHashSet<>();
    /**
     * setPhotoData parses each entry with the pattern yyyy-MM-dd, so entries must keep that form.
     */
    private List<String> dateList = new ArrayList<>();
    private ImageView back;
    private TextView camera;
    private TextView other;
    private ViewPager viewPager;
    private TextView confirm;
    private Context context;
    private AlbumFragment cameraFragment;
    private AlbumFragment otherFragment;
    private ProgressDialog progressDialog;
    private boolean isAvatar;
    /**
     * Tab codes for setSelectTitle: CAMERA goes with pager page 0 and OTHER with page 1.
     */
    private final int CAMERA = 1;

    private final int OTHER = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        context = this;

        // The dialog can be cancelled by the user; in any case it is dismissed at the end of
        // onCreate, once the photos are loaded and the views are wired.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("");
        progressDialog.setMessage("正在读取照片，请稍候");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();

        //读取照片
        int windowWidth = App.getApp().getScreenWidth();
        ContentResolver contentResolver = getContentResolver();
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Keeps only image/jpeg rows whose width and height are both at least the screen width,
        // newest first. For example, on a screen 1080 pixels wide a 1920x1080 photo passes and a
        // 1920x720 one does not.
        Cursor cursor = contentResolver.query(imageUri, null, "mime_type=? and width>= ? and height>= ?", new String[]{"image/jpeg", windowWidth + "", windowWidth + ""}, "date_modified desc");
        // DATA gives the file path. DATE_MODIFIED is in seconds, hence the multiplication by 1000
        // before DateUtils.toDate.
        int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
        // Keyed by day string, so every photo of one day lands in the same Volume.
        Map<String, Volume> cameraMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // "yyyy-MM-dd" sorts as text, so the newest day comes first.
                return rhs.compareTo(lhs);
            }
        });
        Map<String, Volume> otherMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // "yyyy-MM-dd" sorts as text, so the newest day comes first.
                return rhs.compareTo(lhs);
            }
        });
        Volume volume;
        String path;
        String date;
        while (cursor.moveToNext()) {
            path = cursor.getString(pathIndex);
            date = DateUtils.toDate(cursor.getLong(dateIndex) * 1000);
            // The tab is chosen by path substring alone: a file under /sdcard/DCIM/Camera/ goes to
            // the camera list, anything else to the other list.
            if (path.contains("/DCIM/Camera/")) {
                // The first photo of a day creates its Volume; later photos of that day are
                // appended, so within a day they keep the cursor's newest-first order.
                if (!cameraMap.containsKey(date)) {
                    volume = new Volume();
                    volume.setDate(date);
                    cameraMap.put(date, volume);
                }
                cameraMap.get(date).getPaths().add(path);
            } else {
                if (!otherMap.containsKey(date)) {
                    volume = new Volume();
                    volume.setDate(date);
                    otherMap.put(date, volume);
                }
                otherMap.get(date).getPaths().add(path);
            }
        }
        cursor.close();

        // A TreeMap's values iterate in comparator order, so both lists hold days newest first.
        Collection<Volume> collection = cameraMap.values();
        List<Volume> cameraList = new ArrayList<>();
        Iterator<Volume> iterator = collection.iterator();
        while (iterator.hasNext()) {
            cameraList.add(iterator.next());
        }
        collection = otherMap.values();
        List<Volume> otherList = new ArrayList<>();
        iterator = collection.iterator();
        while (iterator.hasNext()) {
            otherList.add(iterator.next());
        }

        //设置照片选择监听器
        isAvatar = getIntent().getBooleanExtra("isAvatar", false);
        AlbumSelectListener albumSelectListener = new AlbumSelectListener() {
            // One counter serves both tabs, so it counts picks made on either page.
            private int selectedCount;

            @Override
            public boolean select(String path, String date) {
                pathSet.add(path);
                dateList.add(date);
                // In avatar mode the photo just picked becomes a one-element Photo list, built
                // before the sets are cleared.
                if (isAvatar) {
                    List<Photo> photoList = setPhotoData();
                    // Nothing stays selected, so the next tap clips its own photo.
                    pathSet.clear();
                    dateList.clear();
                    Intent intent = new Intent(context, ClipAvatarActivity.class);
                    intent.putParcelableArrayListExtra("photoList", (ArrayList<? extends Parcelable>) photoList);
                    // avatar_type defaults to 3. Only type 2 also forwards the bid extra, and the
                    // type is passed on unchanged.
                    int type = getIntent().getIntExtra("avatar_type", 3);
                    if (type == 2) {
                        intent.putExtra("bid", getIntent().getStringExtra("bid"));
                    }
                    intent.putExtra("avatar_type", type);
                    startActivity(intent);
                    // Returns false because the photo has been handed on rather than kept; the
                    // multi-select branch returns true.
                    return false;
                } else {
                    selectedCount++;
                    confirm.setText("确定选取（" + selectedCount + "）");
                    return true;
                }
            }

            @Override
            public boolean cancel(String path) {
                selectedCount--;
                // The path's position in insertion order is found before it is removed, because
                // dates are matched to paths by position. For example, with paths a, b and c
                // selected, cancelling b gives index 1 and removes the second date.
                int index = new ArrayList<>(pathSet).indexOf(path);
                pathSet.remove(path);
                // A path that is not in pathSet gives -1 and leaves dateList unchanged.
                if (index >= 0) {
                    dateList.remove(index);
                }
                confirm.setText("确定选取（" + selectedCount + "）");
                return true;
            }
        };

        // Both fragments are built up front with the same listener and mode, and the pager adapter
        // returns these two instances.
        cameraFragment = new AlbumFragment();
        cameraFragment.init(this, cameraList, albumSelectListener, isAvatar);
        otherFragment = new AlbumFragment();
        otherFragment.init(this, otherList, albumSelectListener, isAvatar);

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        camera = (TextView) findViewById(R.id.camera);
        other = (TextView) findViewById(R.id.other);
        // setSelectTitle touches only the two tab views, so it can run before viewPager is
        // assigned; the click listeners read viewPager later, after it has been set.
        setSelectTitle(CAMERA);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step when the user swipes between pages instead of
                // tapping a tab.
                if (position == 0) {
                    setSelectTitle(CAMERA);
                } else {
                    setSelectTitle(OTHER);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        confirm = (TextView) findViewById(R.id.confirm);
        // Avatar picks leave the screen at once, so the confirm button is hidden.
        if (isAvatar) {
            confirm.setVisibility(View.GONE);
        } else {
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Photo> photoList = setPhotoData();
                    Intent intent = new Intent(context, PhotoActivity.class);
                    intent.putParcelableArrayListExtra("photoList", (ArrayList<? extends Parcelable>) photoList);
                    // The "baby" extra this activity received is passed on as it is.
                    intent.putExtra("baby", (Parcelable) getIntent().getParcelableExtra("baby"));
                    startActivityForResult(intent, 1);
                }
            });
        }
        ActivityUtils.getInstance().pushOneActivity(this);//将activity放置进队列

        progressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Highlights the chosen tab with the select background and dominant_hue text, and gives the
     * other tab the normal background and white text; any other code changes nothing.
     */
    private void setSelectTitle(int selectMode) {
        switch (selectMode) {
            case CAMERA:
                camera.setBackgroundResource(R.drawable.bg_album_title_select_left);
                camera.setTextColor(getResources().getColor(R.color.dominant_hue));
                other.setBackgroundResource(R.drawable.bg_album_title_normal_right);
                other.setTextColor(getResources().getColor(R.color.white));
                break;
            case OTHER:
                camera.setBackgroundResource(R.drawable.bg_album_title_normal_left);
                camera.setTextColor(getResources().getColor(R.color.white));
                other.setBackgroundResource(R.drawable.bg_album_title_select_right);
                other.setTextColor(getResources().getColor(R.color.dominant_hue));
                break;
        }
    }

    private List<Photo> setPhotoData() {
        List<Photo> photoList = new ArrayList<>();
        // index walks dateList in step with the insertion order of pathSet.
        int index = 0;
        for (String path : pathSet) {
            // Each date is parsed to midnight in the default time zone; a parse failure is printed
            // and leaves time at 0.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            long time = 0;
            try {
                time = simpleDateFormat.parse(dateList.get(index)).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Photo photo = new Photo();
            photo.setPath(path);
            photo.setTime(time);
            photo.setUid("");
            photo.setNote("");
            // The id is the current time in milliseconds as text, read separately for each photo.
            photo.setId(System.currentTimeMillis() + "");
            photoList.add(photo);
            index++;
        }
        return photoList;
    }

    /**
     * Page 0 shows the camera fragment, any other position shows the other fragment, and getCount
     * fixes the pager at two pages.
     */
    private class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = cameraFragment;
                    break;
                default:
                    fragment = otherFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String string;
            switch (position) {
                case 0:
                    string = "相机照片";
                    break;
                default:
                    string = "其他照片";
                    break;
            }
            return string;
        }
    }
}
