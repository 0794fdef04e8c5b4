package com.selbenia.bb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.DraftAdapter;
import com.selbenia.bb.service.DraftService;
import com.selbenia.bb.service.ServiceFactory;

/**
 * 草稿箱：显示本地保存的草稿
 */
public class DraftActivity extends BaseActivity {
    private DraftAdapter draftAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft);

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView drafts = (RecyclerView) findViewById(R.id.drafts);
        drafts.setLayoutManager(new LinearLayoutManager(this));
        // The service's live list: deletes and saves made elsewhere show after a notify call.
        draftAdapter = new DraftAdapter(ServiceFactory.create(DraftService.class).list(), this, this);
        drafts.setAdapter(draftAdapter);
        // Every change to the list (delete, send, or a return from the post screen) asks
        // MainActivity to read Home's draft count again when it resumes.
        draftAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                App.getApp().getOnRefreshListener().refresh(MainActivity.FRESH_HOME);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is PostActivity opened from a draft. It returns result 1 after saving or
        // discarding, and no result after a publish that deleted the draft; the list is redrawn
        // either way.
        if (requestCode == 1) {
            draftAdapter.notifyDataSetChanged();
        }
    }
}
