package com.ralriren.xqapp.widget.popup

import android.content.Context

/** Clear the chat history on my side (sync) or on both sides (async). */
class ClearHistoryPopUp(context: Context) : BasePopUp(context) {
    fun bindListener(sync: () -> Unit, async: () -> Unit) {
        box.removeAllViews()
        addRow("清空我的聊天记录", onClick = sync)
        addRow("清空双方聊天记录", onClick = async)
    }
}
