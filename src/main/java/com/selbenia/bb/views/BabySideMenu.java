/*
 * Builds a full-width transparent dialog that shows a side panel. The panel holds an add icon and
 * an optional list of options, and the area beside the panel can close the dialog. Callers set the
 * options, a click listener, an optional adapter and the outside-tap flag on Builder, then call
 * create(), which inflates the layout, sizes the panel and wires the click handlers. The handlers
 * read the builder's listener and outside-tap flag when they are clicked, so later setter calls on
 * the same builder still affect a dialog that was already created.
 */
package com.selbenia.bb.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selbenia.bb.R;
import com.selbenia.bb.activity.BabyEditActivity;
import com.selbenia.bb.adapter.BabySideMenuOptionAdapter;
import com.selbenia.bb.utils.ScreenUtils;

public class BabySideMenu extends Dialog {
    public BabySideMenu(Context context) {
        super(context);
    }

    public BabySideMenu(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String[] options;
        private BaseAdapter adapter;
        private boolean canceledOnTouchOutside = true;
        /**
         * Receives the dialog and the clicked list position. The dialog is not dismissed for it,
         * so the listener must dismiss it if that is wanted.
         */
        private Builder.OptionItemClickListener optionItemClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdapter(BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * Options and listener are stored together. create() builds the list only when the options
         * array is non-empty.
         */
        public Builder setOptionItemClickListener(String[] options,
                                                  Builder.OptionItemClickListener onItemClickListener) {
            this.options = options;
            this.optionItemClickListener = onItemClickListener;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public BabySideMenu create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final BabySideMenu babySideMenu = new BabySideMenu(context,
                    R.style.Transparent2);
            View layout = inflater.inflate(R.layout.view_custom_sidemenu, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The content width is set to the full screen width in pixels, so the transparent
            // dialog spans the screen.
            params.width = ScreenUtils.getScreenWidth(context);
            babySideMenu.addContentView(layout, params);

            LinearLayout leftLayout = (LinearLayout) layout
                    .findViewById(R.id.left);
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftLayout
                    .getLayoutParams();
            // The panel takes 60% of the screen width and the full screen height. For example, a
            // 1080-pixel-wide screen gives 1080*6/10 = 648. Multiplying before dividing keeps the
            // integer result exact to the pixel.
            leftParams.width = ScreenUtils.getScreenWidth(context) * 6 / 10;
            leftParams.height = ScreenUtils.getScreenHeight(context);


            ImageView addBaby = (ImageView) layout.findViewById(R.id.add);
            addBaby.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the edit screen in create mode, flagged as launched from the main
                    // screen, then dismisses the menu so it is not left showing.
                    Intent intent = new Intent(Builder.this.context, BabyEditActivity.class);
                    intent.putExtra("mode", BabyEditActivity.MODE_BABY_CREATE);
                    intent.putExtra("isFromMain", true);
                    context.startActivity(intent);

                    babySideMenu.dismiss();
                }
            });

            // With no options the list stays empty, and any adapter given to setAdapter is never
            // attached.
            if (options != null && options.length > 0) {
                ListView listView = (ListView) layout.findViewById(R.id.list);
                // The default adapter is stored back into the builder field. Calling create()
                // again on this builder therefore reuses that adapter instead of building a new
                // one from the current options.
                if (adapter == null) {
                    adapter = new BabySideMenuOptionAdapter(context, options);
                }

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is the adapter's position, passed on with the dialog. A
                        // null listener makes taps do nothing.
                        if (optionItemClickListener != null) {
                            optionItemClickListener.onItemClick(babySideMenu, position);
                        }
                    }
                });
            }

            LinearLayout outside = (LinearLayout) layout.findViewById(R.id.outside);
            outside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is read at tap time. It governs only taps on the outside view; the
                    // Dialog's own outside-touch setting is not changed here.
                    if (canceledOnTouchOutside) {
                        babySideMenu.dismiss();
                    }
                }
            });
            return babySideMenu;
        }

        public interface OptionItemClickListener {
            void onItemClick(DialogInterface dialog, int witch);
        }

    }

}
