/*
 * Gives its subclasses a focusable popup wrapping a white vertical LinearLayout; they clear box
 * and add rows with addRow, then show it centred, at a point, or under an anchor view.
 */
package com.ralriren.xqapp.widget.popup

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.ralriren.xqapp.utils.getDp

/** A popup window holding a column of tappable rows; a tap closes it, then acts. */
open class BasePopUp(val context: Context) : PopupWindow(
    LinearLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true
) {
    protected val box = contentView as LinearLayout

    init {
        box.orientation = LinearLayout.VERTICAL
        box.setBackgroundColor(Color.WHITE)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * A row with no onClick gets no listener and serves as a title, as NormalItemPopUp uses it;
     * icon 0 means no left drawable.
     */
    protected fun addRow(text: String, icon: Int = 0, onClick: (() -> Unit)? = null) {
        box.addView(TextView(context).apply {
            this.text = text
            setTextColor(Color.BLACK)
            setPadding(getDp(16), getDp(12), getDp(16), getDp(12))
            setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = getDp(8)
            // Dismissing first means the popup is already gone when the handler runs.
            if (onClick != null) setOnClickListener { dismiss(); onClick() }
        })
    }

    /**
     * The context must be an Activity, or the cast throws when a show call needs the root view.
     */
    private val root: View get() = (context as Activity).window.decorView

    fun showPopupWindow() = showAtLocation(root, Gravity.CENTER, 0, 0)

    fun showPopupWindow(x: Int, y: Int) = showAtLocation(root, Gravity.TOP or Gravity.START, x, y)

    fun showPopupWindow(anchor: View) = showAsDropDown(anchor)
}
