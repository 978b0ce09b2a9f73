/*
 * Builds a setting row in code whose title comes from the ItemView styleable and whose right-hand
 * value is set through setRightContent.
 */
package com.ralriren.xqapp.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.ralriren.xqapp.R

/**
 * A setting row: its title (app:itemTitle) on the left, a value on the right.
 */
class SettingItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val titleView = TextView(context)
    val contentView = TextView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.ItemView)
        titleView.text = a.getString(R.styleable.ItemView_itemTitle)
        a.recycle()
        // Weight 1 on the title pushes the value text to the right end of the row.
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(contentView)
    }

    fun setRightContent(content: String?) {
        contentView.text = content
    }
}
