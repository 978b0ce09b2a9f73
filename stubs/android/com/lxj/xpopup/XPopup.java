/*
 * Stand-in for the XPopup library (not served by Maven Central): the builder calls the app makes,
 * with input, list and custom popups shown in plain Dialogs.
 */
package com.lxj.xpopup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;

public class XPopup {

    public interface OnInputConfirmListener {
        void onConfirm(String text);
    }

    public interface OnSelectListener {
        void onSelect(int position, String text);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * This stub ignores the color, the drag flag and the destroy flag and returns the builder
         * unchanged, whereas XPopup applies them to the popup it builds.
         */
        public Builder navigationBarColor(int color) {
            return this;
        }

        public Builder enableDrag(boolean enable) {
            return this;
        }

        public Builder isDestroyOnDismiss(boolean destroy) {
            return this;
        }

        public BasePopupView asCustom(BasePopupView popup) {
            return popup;
        }

        public BasePopupView asInputConfirm(CharSequence title, CharSequence content, CharSequence hint,
                                            OnInputConfirmListener listener) {
            return asInputConfirm(title, content, null, hint, listener);
        }

        /** A title, a text, an input and a confirm button that hands the input on. */
        public BasePopupView asInputConfirm(CharSequence title, CharSequence content, CharSequence inputContent,
                                            CharSequence hint, OnInputConfirmListener listener) {
            BasePopupView popup = new BasePopupView(context);
            LinearLayout box = column(popup, title);
            if (!TextUtils.isEmpty(content)) {
                box.addView(text(content));
            }
            EditText input = new EditText(context);
            input.setText(inputContent);
            input.setHint(hint);
            box.addView(input);
            Button confirm = new Button(context);
            confirm.setText("确定");
            confirm.setOnClickListener(v -> {
                popup.dismiss();
                listener.onConfirm(input.getText().toString());
            });
            box.addView(confirm);
            return popup;
        }

        public BasePopupView asCenterList(CharSequence title, String[] items, OnSelectListener listener) {
            return list(title, items, listener);
        }

        /**
         * This stub ignores the icons and shows the list in the same plain centred dialog as
         * asCenterList, unlike XPopup, which shows a bottom sheet with the icons.
         */
        public BasePopupView asBottomList(CharSequence title, String[] items, int[] icons, OnSelectListener listener) {
            return list(title, items, listener);
        }

        private BasePopupView list(CharSequence title, String[] items, OnSelectListener listener) {
            BasePopupView popup = new BasePopupView(context);
            LinearLayout box = column(popup, title);
            for (int i = 0; i < items.length; i++) {
                int position = i;
                TextView item = text(items[i]);
                item.setOnClickListener(v -> {
                    popup.dismiss();
                    listener.onSelect(position, items[position]);
                });
                box.addView(item);
            }
            return popup;
        }

        private LinearLayout column(BasePopupView popup, CharSequence title) {
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(0xFFFFFFFF);
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            box.setPadding(pad, pad, pad, pad);
            if (!TextUtils.isEmpty(title)) {
                box.addView(text(title));
            }
            popup.addView(box);
            return box;
        }

        private TextView text(CharSequence value) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextColor(0xFF000000);
            view.setTextSize(16);
            int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
            view.setPadding(0, pad, 0, pad);
            view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            return view;
        }
    }
}
