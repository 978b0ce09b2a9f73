/*
 * Builds a setting row in code holding a title from the ItemView styleable and a SwitchCompat, and
 * passes the checked state and the change listener straight through to that switch.
 */
package com.ralriren.xqapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ralriren.xqapp.R;

/**
 * A setting row with a switch: its title (app:itemTitle) on the left, the switch on the right.
 */
public class SwitchItemView extends LinearLayout {

    private final SwitchCompat switchView;

    /**
     * Only this two-argument constructor exists, which is the one layout inflation calls.
     */
    public SwitchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemView);
        title.setText(a.getString(R.styleable.ItemView_itemTitle));
        a.recycle();
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        switchView = new SwitchCompat(context);
        addView(switchView);
    }

    public SwitchCompat getSwitchView() {
        return switchView;
    }

    public boolean getButtonChecked() {
        return switchView.isChecked();
    }

    /**
     * setChecked also calls any listener set through setSwitchListener when the state changes, so
     * code that sets the state reaches that listener as a tap would.
     */
    public void setButtonChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }
}
