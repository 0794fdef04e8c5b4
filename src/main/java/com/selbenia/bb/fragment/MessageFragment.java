/*
 * Holds two message pages in a ViewPager, switched by swiping or by the left and right title tabs,
 * whose styling setTitle keeps in line with the page. The root view is cached, so the pager,
 * listeners and clear button are set up once and later view creations return the same view. The
 * clear button appears only on the second page; after the server confirms a clear, clearFragment
 * uses the page the adapter last recorded as primary to choose which child list to empty. The
 * refresh callbacks from FragmentRefreshListener do nothing here.
 */
package com.selbenia.bb.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.listener.FragmentRefreshListener;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.views.CustomActionSheet;

/**
 * 消息Fragment
 */
public class MessageFragment extends Fragment implements FragmentRefreshListener {

    //统计代码
    private String TAG = "MessageFragment";

    /**
     * Built on the first onCreateView and returned as is on each later call.
     */
    private View rootView; //缓存Fragment view

    private TextView left;

    private TextView right;

    private ViewPager viewPager;

    private Context context;

    private ImageView clean;

    /**
     * Created once in onCreate; the pager adapter hands back these same instances.
     */
    private NoticeFragment noticeFragment;

    private AdviceFragment adviceFragment;

    private HttpRequest httpRequest;

    /**
     * Index of the page the pager last made primary, written by
     * SectionPagerAdapter.setPrimaryItem; 0 until then.
     */
    private int position; //当前Fragment

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noticeFragment = new NoticeFragment();
        adviceFragment = new AdviceFragment();
        context = getActivity();
        httpRequest = new HttpRequest(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Only the first call builds the view; later calls skip to the return.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message, container, false);

            left = (TextView) rootView.findViewById(R.id.left);
            right = (TextView) rootView.findViewById(R.id.right);

            viewPager = (ViewPager) rootView.findViewById(R.id.pager);

            // Styles the tabs for page 0 before the adapter is set.
            setTitle(0);

            //点击左边轮播
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(0);
                }
            });

            //点击右边轮播
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(1);
                }
            });

            viewPager.setAdapter(new SectionPagerAdapter(getActivity().getSupportFragmentManager()));

            //滚动
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // setCurrentItem from a tab click also ends here, so tabs and clear button
                    // follow both swipes and clicks.
                    setTitle(position);
                    setCleanVisible(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            //全部清除
            clean = (ImageView) rootView.findViewById(R.id.clean);
            // Page 0 is shown first, so the clear button starts hidden.
            setCleanVisible(0);
            clean.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CustomActionSheet customActionSheet = new CustomActionSheet.Builder(context).setTitle("确定清空所有的系统消息吗？").setOptionItemClickListener(new String[]{"确定"}, new CustomActionSheet.Builder.OptionItemClickListener() {
                        @Override
                        public void onItemClick(final DialogInterface dialog, int itemPosition) {
                            // The request carries no parameters; the dialog closes and the list is
                            // emptied only in onResponse.
                            httpRequest.post(App.HTTP_HOST + "/notice/clear", ImmutableMap.of(), new ObjectListener<Void>() {
                                @Override
                                public void onResponse(Void response) {
                                    dialog.dismiss();
                                    clearFragment();
                                }
                            });
                        }
                    }).setOptionTextColor(context.getResources().getColor(R.color.dominant_hue)).setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCanceledOnTouchOutside(true).create();

                    customActionSheet.show();
                }
            });
        }
        return rootView;
    }

    @Override
    public void scrollTop() {

    }

    @Override
    public void onResume() {
        //统计
        MobclickAgent.onPageStart(TAG);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //统计
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void refreshPost() {

    }

    /**
     * A position other than 0 or 1 leaves both tabs unchanged.
     */
    private void setTitle(int position) {
        switch (position) {
            case 0:
                left.setBackgroundResource(R.drawable.bg_album_title_select_left);
                left.setTextColor(getResources().getColor(R.color.dominant_hue));

                right.setBackgroundResource(R.drawable.bg_album_title_normal_right);
                right.setTextColor(getResources().getColor(R.color.white));
                break;
            case 1:
                left.setBackgroundResource(R.drawable.bg_album_title_normal_left);
                left.setTextColor(getResources().getColor(R.color.white));

                right.setBackgroundResource(R.drawable.bg_album_title_select_right);
                right.setTextColor(getResources().getColor(R.color.dominant_hue));
                break;
        }
    }

    /**
     * Only position 1 shows the clear button; other positions than 0 and 1 change nothing.
     */
    private void setCleanVisible(int position) {
        switch (position) {
            case 0: //动态
                clean.setVisibility(View.GONE);
                break;
            case 1: //系统
                clean.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Position 0 empties the notice list; any other position empties the advice list.
     */
    private void clearFragment() {
        if (position == 0) {
            noticeFragment.clear();
        } else {
            adviceFragment.clear();
        }
    }

    /**
     * Two fixed pages: index 0 is noticeFragment and every other index is adviceFragment.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Called whenever the pager sets its current page, which keeps position matching the
            // visible page for clearFragment.
            MessageFragment.this.position = position;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = noticeFragment;
                    break;
                default:
                    fragment = adviceFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the two cases handled in getItem, getPageTitle, setTitle and
            // setCleanVisible.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = "动态";
                    break;
                default:
                    title = "系统";
                    break;
            }
            return title;
        }
    }

}
