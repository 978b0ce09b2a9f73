/*
 * Stand-in for the XPopup library (not served by Maven Central): a popup at the bottom of the
 * screen whose content is the layout of getImplLayoutId().
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class BottomPopupView extends BasePopupView {
    protected View popupImplView;

    public BottomPopupView(Context context) {
        super(context);
        bottom = true;
    }

    protected int getImplLayoutId() {
        return 0;
    }

    public View getPopupImplView() {
        return popupImplView;
    }

    @Override
    protected void onCreate() {
        popupImplView = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
        addView(popupImplView);
    }
}
