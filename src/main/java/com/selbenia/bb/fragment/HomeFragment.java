/*
 * Builds the user's home screen: the avatar, counts of babies, coins and drafts, and rows that
 * open other activities or log out. onCreateView wires every widget. It starts two requests,
 * /baby/list and /user/getCoin, whose answers fill in their counts later. The draft count comes
 * from DraftService, and whether the invite row shows comes from the "invited" value in the
 * "config" shared preferences. refresh re-reads only the local parts (avatar, draft count, invite
 * flag) with no network call, and relies on onCreateView having run. Page start and end go to
 * MobclickAgent from onResume and onPause.
 */
package com.selbenia.bb.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.activity.AboutUsActivity;
import com.selbenia.bb.activity.AdviceActivity;
import com.selbenia.bb.activity.AlbumActivity;
import com.selbenia.bb.activity.BabyListActivity;
import com.selbenia.bb.activity.CameraActivity;
import com.selbenia.bb.activity.DraftActivity;
import com.selbenia.bb.activity.GoldRecordActivity;
import com.selbenia.bb.activity.InviterActivity;
import com.selbenia.bb.listener.FragmentRefreshListener;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.service.DraftService;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.views.CustomActionSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment implements FragmentRefreshListener {

    private View view;
    private String TAG = "HomeFragment";
    private Context context;
    private ImageView bg, avatar;
    private TextView babyNumber, coinNumber, draftNumber;
    private LinearLayout baby, coin, draft;
    private RelativeLayout invite, advice, aboutUs, score;
    private Button logout;
    private HttpRequest httpRequest;
    private List<Baby> babyList = new ArrayList<>();
    /**
     * Created in onCreate so that both onCreateView and refresh can read the draft count from it.
     */
    private DraftService draftService;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        httpRequest = new HttpRequest(context);
        draftService = ServiceFactory.create(DraftService.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, null);
        bg = (ImageView) view.findViewById(R.id.bg);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        // The avatar bitmap is read by the logged-in user's phone, the same key used by refresh.
        avatar.setImageBitmap(ImageUtils.readAvatar(App.getApp().getPhone(), 1));
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Option 0 opens the album and option 1 the camera; both send the same three
                // extras, so the target screen picks an image for the avatar either way.
                String[] str = { "从相册中选择", "拍照"};
                CustomActionSheet customActionSheet = new CustomActionSheet.Builder(context)
                        .setOptionItemClickListener(str, new CustomActionSheet.Builder.OptionItemClickListener() {
                            @Override
                            public void onItemClick(DialogInterface dialog, int itemPosition) {
                                if (itemPosition == 0) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(context, AlbumActivity.class);
                                    intent.putExtra("type", "avatar");
                                    intent.putExtra("avatar_type", 3);
                                    intent.putExtra("isAvatar", true);
                                    startActivity(intent);
                                } else if (itemPosition == 1) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(context, CameraActivity.class);
                                    intent.putExtra("type", "avatar");
                                    intent.putExtra("avatar_type", 3);
                                    intent.putExtra("isAvatar", true);
                                    startActivity(intent);
                                }
                            }
                        })
                        .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .create();
                customActionSheet.show();
            }
        });
        babyNumber = (TextView) view.findViewById(R.id.babyNumber);
        // The user is identified by phone, and only the size of the returned list is shown.
        httpRequest.post(App.HTTP_HOST + "/baby/list", ImmutableMap.of("uid", App.getApp().getPhone()), new ObjectListener<List<Baby>>() {
            @Override
            public void onResponse(List<Baby> response) {
                babyNumber.setText("" + response.size());
            }
        });
        baby = (LinearLayout) view.findViewById(R.id.baby);
        baby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, BabyListActivity.class);
                startActivity(intent);
            }
        });
        coinNumber = (TextView) view.findViewById(R.id.coinNumber);
        httpRequest.post(App.HTTP_HOST + "/user/getCoin", ImmutableBiMap.of(), new ObjectListener<Map>() {
            @Override
            public void onResponse(Map response) {
                // The balance arrives as a Double in the map and is truncated to int, for example
                // 37.0 is shown as 37.
                int coin = (int) ((Double) response.get("coin")).doubleValue();
                coinNumber.setText("" + coin);
            }
        });
        coin = (LinearLayout) view.findViewById(R.id.coin);
        coin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GoldRecordActivity.class);
                startActivity(intent);
            }
        });
        draftNumber = (TextView) view.findViewById(R.id.draftNumber);
        // Counted locally by DraftService, so it is shown at once, unlike the two network counts.
        draftNumber.setText("" + draftService.count());
        draft = (LinearLayout) view.findViewById(R.id.draft);
        draft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DraftActivity.class);
                startActivity(intent);
            }
        });
        invite = (RelativeLayout) view.findViewById(R.id.invite);
        // A missing key reads as 0 and leaves the row clickable; any nonzero value hides it.
        int invited = context.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("invited", 0);
        if (invited != 0) {
            invite.setVisibility(View.GONE);
        } else {
            invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, InviterActivity.class);
                    startActivity(intent);
                }
            });
        }
        advice = (RelativeLayout) view.findViewById(R.id.advice);
        advice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AdviceActivity.class);
                startActivity(intent);
            }
        });
        aboutUs =  (RelativeLayout) view.findViewById(R.id.aboutUs);
        aboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutUsActivity.class);
                startActivity(intent);
            }
        });
        score = (RelativeLayout) view.findViewById(R.id.score);
        score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the system to open the store listing for this app's own package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            }
        });
        logout = (Button) view.findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single confirm option, so index 0 is the only choice that logs out.
                String[] str = { "确定" };
                CustomActionSheet customActionSheet = new CustomActionSheet.Builder(context)
                        .setTitle("确定退出登录吗？")
                        .setOptionItemClickListener(str, new CustomActionSheet.Builder.OptionItemClickListener() {
                            @Override
                            public void onItemClick(DialogInterface dialog, int itemPosition) {
                                if (itemPosition == 0) {
                                    dialog.dismiss();
                                    // The sheet is dismissed first, then App handles the logout
                                    // itself.
                                    App.getApp().logout();
                                }
                            }
                        })
                        .setOptionTextColor(getResources().getColor(R.color.dominant_hue))
                        .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .create();
                customActionSheet.show();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        MobclickAgent.onPageStart(TAG);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void scrollTop() {

    }

    @Override
    public void refresh() {
        // Must only be called after onCreateView, because it uses the views that method assigns.
        avatar.setImageBitmap(ImageUtils.readAvatar(App.getApp().getPhone(), 1));
        // The baby and coin counts are not reloaded here; they change only when the view is
        // created again.
        draftNumber.setText("" + draftService.count());
        // Looks up the same row again in the current view; the branch below can hide it or attach
        // its listener, but never makes it visible again.
        invite = (RelativeLayout) view.findViewById(R.id.invite);
        int invited = context.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("invited", 0);
        if (invited != 0) {
            invite.setVisibility(View.GONE);
        } else {
            invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, InviterActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void refreshPost() {

    }
}
