/*
 * Drives a screen that shows the user's coin balance and opens the coin-related and invitation
 * screens. Each view creation asks /user/getCoin for the balance and stores it in coin. A daily
 * sign-in adds its award to that same field, and the fee-exchange screen receives it as an extra.
 * The other buttons only start activities. Page start and end are reported to MobclickAgent under
 * TAG from onResume and onPause. The FragmentRefreshListener callbacks do nothing here.
 */
package com.selbenia.bb.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableBiMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.activity.DiscoveryInstructionActivity;
import com.selbenia.bb.activity.FeeExchangeActivity;
import com.selbenia.bb.activity.GoldRecordActivity;
import com.selbenia.bb.activity.InvitationActivity;
import com.selbenia.bb.activity.SignRecordActivity;
import com.selbenia.bb.listener.FragmentRefreshListener;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import java.util.Map;

public class DiscoveryFragment extends Fragment implements FragmentRefreshListener {

    private View view;
    private HttpRequest httpRequest;
    /**
     * Page name reported to the analytics agent.
     */
    private String TAG = "DiscoveryFragment";
    private Context context;
    private ImageView gold, fee;
    private TextView goldText;
    /**
     * Last known balance; it stays 0 until getCoin answers, so a tap on fee before then passes 0.
     */
    private int coin;
    private ImageView sign, invitation;
    private TextView signRecord;
    private ImageView signHelp, invitationHelp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        httpRequest = new HttpRequest(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discovery, null);
        gold = (ImageView) view.findViewById(R.id.gold);
        fee = (ImageView) view.findViewById(R.id.fee);
        goldText = (TextView) view.findViewById(R.id.goldText);
        httpRequest.post(App.HTTP_HOST + "/user/getCoin", ImmutableBiMap.of(), new ObjectListener<Map>() {
            @Override
            public void onResponse(Map response) {
                // The cast expects the number as a Double in the response map, then truncates it
                // to int, for example 12.0 becomes 12.
                coin = (int) ((Double) response.get("coin")).doubleValue();
                goldText.setText("金币" + coin);
            }
        });
        gold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GoldRecordActivity.class);
                startActivity(intent);
            }
        });
        fee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, FeeExchangeActivity.class);
                // Hands over the balance as this screen last knew it.
                intent.putExtra("coin", coin);
                startActivity(intent);
            }
        });

        sign = (ImageView) view.findViewById(R.id.sign);
        signRecord = (TextView) view.findViewById(R.id.sign_record);
        signHelp = (ImageView) view.findViewById(R.id.sign_help);
        invitation = (ImageView) view.findViewById(R.id.invitation);
        invitationHelp = (ImageView) view.findViewById(R.id.invitation_help);
        sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer's coin is the amount awarded by this sign-in, not the new balance.
                httpRequest.post(App.HTTP_HOST + "/user/sign", ImmutableBiMap.of(), new ObjectListener<Map>() {
                    @Override
                    public void onResponse(Map response) {
                        int signCoin = (int) ((Double) response.get("coin")).doubleValue();
                        // An award of 0 is taken to mean the user already signed in today, and the
                        // balance is left alone.
                        if (signCoin == 0) {
                            Toast.makeText(context, "您今天已经签过到了", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "签到成功，+" + signCoin + "金币", Toast.LENGTH_SHORT).show();
                            // The balance is updated locally, with no new fetch, for example 120
                            // plus an award of 5 shows 125.
                            coin += signCoin;
                            goldText.setText("金币" + coin);
                        }
                    }
                });
            }
        });
        signRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SignRecordActivity.class);
                startActivity(intent);
            }
        });
        signHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DiscoveryInstructionActivity.class);
                // The type extra picks which instructions are shown: TYPE_SIGN here, TYPE_INVITE
                // for the invitation help.
                intent.putExtra("type", DiscoveryInstructionActivity.TYPE_SIGN);
                startActivity(intent);
            }
        });
        invitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, InvitationActivity.class);
                startActivity(intent);
            }
        });
        invitationHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DiscoveryInstructionActivity.class);
                intent.putExtra("type", DiscoveryInstructionActivity.TYPE_INVITE);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // Page start is reported before super.onResume and page end after super.onPause, so the
        // pair brackets the visible period.
        MobclickAgent.onPageStart(TAG);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    /**
     * Left empty, as are refresh and refreshPost: these callbacks change nothing on this screen.
     */
    @Override
    public void scrollTop() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void refreshPost() {

    }
}
