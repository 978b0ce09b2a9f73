package com.ralriren.xqapp.widget.popup

import android.content.Context

/** The profile menu: set a remark (action) or delete the friend (del). */
class MoreUserInfoPopUp(context: Context) : BasePopUp(context) {
    fun bindListener(action: () -> Unit, del: () -> Unit) {
        box.removeAllViews()
        addRow("设置备注", onClick = action)
        addRow("删除好友", onClick = del)
    }
}
