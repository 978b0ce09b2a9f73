package com.ralriren.xqapp.widget.popup

import android.content.Context

/** The chat settings menu: one row per item. */
class MoreListPopUp(context: Context) : BasePopUp(context) {
    fun bindData(list: List<ChatSelectItem>, itemClickListener: (ChatSelectItem?) -> Unit) {
        box.removeAllViews()
        list.forEach { item -> addRow(item.item, item.icon) { itemClickListener(item) } }
    }
}
