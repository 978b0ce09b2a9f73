/*
 * Builds a contact row in code: a check box, a 40 dp avatar and the name sit in a horizontal row,
 * with a divider beneath. The setters show or hide the check box and divider, set the text and
 * checked state, and load user or group avatars through ImageUtils.
 */
package com.ralriren.xqapp.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.enums.ImageLoadType
import com.ralriren.xqapp.utils.ImageUtils
import com.ralriren.xqapp.utils.getDp

/** A contact row: check box, avatar, name and a divider line under them. */
class ContactItemView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val checkBox = CheckBox(context)
    val avatarView = ImageView(context)
    val nameView = TextView(context)
    val lineView = View(context)

    init {
        orientation = VERTICAL
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        row.setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        row.addView(checkBox)
        row.addView(avatarView, LayoutParams(getDp(40), getDp(40)))
        // Width 0 with weight 1 gives the name all the space the check box and avatar leave.
        row.addView(nameView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = getDp(12) })
        nameView.setTextColor(Color.BLACK)
        addView(row)
        lineView.setBackgroundColor(Color.LTGRAY)
        // The divider is one pixel high, not one dp.
        addView(lineView, LayoutParams(LayoutParams.MATCH_PARENT, 1))
    }

    fun setLineShow(show: Boolean) {
        lineView.isVisible = show
    }

    fun setContactName(name: String) {
        nameView.text = name
    }

    fun setGroupAvatar(friend: Friend) = ImageUtils.loadGroupAvatar(context, friend, avatarView)

    /**
     * An empty id turns into null, which avatarPath reads as 0, so the path becomes <head>/0/.jpg
     * and the cache key uses an empty id.
     */
    fun setContactAvatar(userId: String) =
        ImageUtils.loadAvatar(context, userId.ifEmpty { null }, ImageLoadType.NET_WORK, avatarView)

    fun setCheckButtonShow(show: Boolean) {
        checkBox.isVisible = show
    }

    fun setSelectContact(select: Boolean) {
        checkBox.isChecked = select
    }
}
