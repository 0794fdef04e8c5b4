/*
 * Builds a full-width transparent dialog that lists a title, a column of option rows and a cancel
 * button, and dismisses it on taps outside the content when allowed. Callers configure Builder
 * with setters and then call create(). create() inflates one row per option, hides the title or
 * cancel button when its text is null, and wires each click to the listeners held by the builder.
 * Option and cancel callbacks receive the dialog with an index or BUTTON_NEGATIVE, but they do not
 * dismiss it themselves.
 */
package com.selbenia.bb.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenia.bb.R;
import com.selbenia.bb.utils.ScreenUtils;

public class CustomActionSheet extends Dialog {

    public CustomActionSheet(Context context) {
        super(context);
    }

    public CustomActionSheet(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;

        private String title;
        private String[] optionList;
        /**
         * -1 means no colour was chosen; rows then use the dialog_title_text colour resource.
         */
        private int optionTextColor = -1;

        private OptionItemClickListener optionItemClickListener;

        private String cancelButtonText;
        private DialogInterface.OnClickListener cancelButtonClickListener;

        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            // Allowing outside-tap cancel also forces cancelable on, while turning it off leaves
            // cancelable as it was. A later setCancelable(false) can still clear cancelable, since
            // create reads the two fields independently.
            if (canceledOnTouchOutside) {
                if (!cancelable) {
                    cancelable = true;
                }
            }

            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * setOptionItemClickListener also writes optionList, so whichever of the two is called
         * last decides the options.
         */
        public Builder setOptionList(String[] optionList) {
            this.optionList = optionList;
            return this;
        }

        public Builder setOptionTextColor(int color) {
            optionTextColor = color;
            return this;
        }

        public Builder setCancelButtonClickListener(String cancelButtonText,
                                                    DialogInterface.OnClickListener cancelButtonClickListener) {
            this.cancelButtonText = cancelButtonText;
            this.cancelButtonClickListener = cancelButtonClickListener;
            return this;
        }

        public Builder setOptionItemClickListener(String[] optionList,
                                                  OptionItemClickListener onItemClickListener) {
            this.optionList = optionList;
            this.optionItemClickListener = onItemClickListener;
            return this;
        }

        public CustomActionSheet create() {
            int screenWidth = ScreenUtils.getScreenWidth(context);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomActionSheet actionSheet = new CustomActionSheet(context,
                    R.style.Transparent2);
            // cancelable governs back-key cancelling through Dialog. Outside taps are handled
            // separately by the outside view below.
            actionSheet.setCancelable(cancelable);
            View layout = inflater.inflate(R.layout.view_custom_actionsheet, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.width = screenWidth;
            actionSheet.addContentView(layout, params);

            // A null title hides the title view entirely rather than leaving an empty line.
            if (title != null) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            } else {
                layout.findViewById(R.id.title).setVisibility(View.GONE);
            }

            if (cancelButtonText != null) {
                ((TextView) layout.findViewById(R.id.cancel))
                        .setText(cancelButtonText);
                // Without a listener the cancel button is shown but does nothing when tapped. With
                // one, the listener gets BUTTON_NEGATIVE and must dismiss the sheet itself.
                if (cancelButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.cancel))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelButtonClickListener.onClick(
                                            actionSheet,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.cancel).setVisibility(View.GONE);
            }

            if (optionList != null && optionList.length > 0) {
                LinearLayout optionLayout = (LinearLayout) layout
                        .findViewById(R.id.option_layout);
                // Rows are added in array order, so a row's reported index equals its position in
                // optionList.
                for (int i = 0; i < optionList.length; i++) {
                    View optionItemLayout = inflater.inflate(
                            R.layout.view_custom_actionsheet_option, null);
                    // A final copy of i is needed because the click handler captures it, so each
                    // row reports its own index.
                    final int witch = i;
                    String option = optionList[witch];

                    ((TextView) optionItemLayout.findViewById(R.id.option))
                            .setText(option);

                    if (optionTextColor != -1) {
                        ((TextView) optionItemLayout.findViewById(R.id.option))
                                .setTextColor(optionTextColor);

                    } else {
                        ((TextView) optionItemLayout.findViewById(R.id.option))
                                .setTextColor(context.getResources().getColor(R.color.dialog_title_text));
                    }


                    optionItemLayout
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The listener is read at click time, so a null one makes taps
                                    // do nothing.
                                    if (optionItemClickListener != null) {
                                        optionItemClickListener.onItemClick(
                                                actionSheet, witch);
                                    }
                                }
                            });

                    optionLayout.addView(optionItemLayout);
                }
            }

            LinearLayout outside = (LinearLayout) layout.findViewById(R.id.outside);
            outside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside taps check only canceledOnTouchOutside, so they dismiss the sheet
                    // even if cancelable was later set false.
                    if (canceledOnTouchOutside) {
                        actionSheet.dismiss();
                    }
                }
            });

            return actionSheet;
        }

        public interface OptionItemClickListener {
            void onItemClick(DialogInterface dialog, int witch);
        }

    }

}
