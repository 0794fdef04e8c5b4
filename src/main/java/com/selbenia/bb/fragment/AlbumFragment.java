/*
 * Shows a list of Volume items in a vertical RecyclerView through an AlbumAdapter, which reports a
 * selection to the given listener. init must run before the view is created, because onCreateView
 * reads the activity, the volumes, the listener and isAvatar it stores. isAvatar only changes the
 * list's bottom margin. Each view creation makes a new adapter, and onDestroyView releases it.
 */
package com.selbenia.bb.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selbenia.bb.R;
import com.selbenia.bb.adapter.AlbumAdapter;
import com.selbenia.bb.listener.AlbumSelectListener;
import com.selbenia.bb.model.Volume;
import com.selbenia.bb.utils.ScreenUtils;

import java.util.List;

public class AlbumFragment extends Fragment {
    private Activity activity;
    private List<Volume> volumes;
    private AlbumSelectListener albumSelectListener;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private boolean isAvatar;

    /**
     * Keeps references only; nothing is copied or saved to the instance state, so the fragment
     * depends on this call before onCreateView.
     */
    public void init(Activity activity, List<Volume> volumes, AlbumSelectListener albumSelectListener, boolean isAvatar) {
        this.activity = activity;
        this.volumes = volumes;
        this.albumSelectListener = albumSelectListener;
        this.isAvatar = isAvatar;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, null);
        // A new adapter per view, over the same volumes list.
        AlbumAdapter albumAdapter = new AlbumAdapter(getActivity(), volumes, albumSelectListener);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // In avatar mode the list reaches the bottom edge; otherwise it leaves 44 dp, converted to
        // pixels by ScreenUtils.dip2px, free at the bottom.
        if (isAvatar) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(0, 0, 0, ScreenUtils.dip2px(activity, 44));
        }
        recyclerView.setLayoutParams(layoutParams);
        // Kept in a field, but only this method uses it.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(albumAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView makes a new adapter with its own workers.
        ((AlbumAdapter) recyclerView.getAdapter()).release();
    }
}
