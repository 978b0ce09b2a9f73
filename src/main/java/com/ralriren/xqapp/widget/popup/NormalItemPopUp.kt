package com.ralriren.xqapp.widget.popup

import android.content.Context

/** A titled list of texts; a tap hands the text on. */
class NormalItemPopUp(context: Context) : BasePopUp(context) {
    fun bindData(title: String, list: List<String>, itemListener: (String) -> Unit) {
        box.removeAllViews()
        addRow(title)
        list.forEach { text -> addRow(text) { itemListener(text) } }
    }
}
