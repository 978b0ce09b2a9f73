/*
 * Sends app-internal broadcasts. Each sender object owns one or two action strings and wraps
 * sendLocal, which sets the intent's package so only this app's receivers get it.
 */
package com.ralriren.xqapp.broadcast

import android.content.Context
import android.content.Intent

/** Broadcasts that stay inside the app. */
private fun Context.sendLocal(action: String, extras: Intent.() -> Unit = {}) =
    sendBroadcast(Intent(action).setPackage(packageName).apply(extras))

object CardcastUiUpdateUtil {
    const val ACTION_UPDATE_UI = "com.ralriren.xqapp.action.card_ui_update"

    // @JvmStatic lets Java code call this as a plain static method.
    @JvmStatic
    fun broadcastUpdateUi(context: Context) = context.sendLocal(ACTION_UPDATE_UI)
}

object OtherBroadcast {
    const val ACTION_REMARK_CHANGE = "com.ralriren.xqapp.action.remark_change"

    @JvmStatic
    fun broadcastRemarkChange(context: Context, userId: String?, remarkName: String?) =
        context.sendLocal(ACTION_REMARK_CHANGE) { putExtra("userId", userId).putExtra("remarkName", remarkName) }
}

object MsgBroadcast {
    const val ACTION_MSG_NUM_RESET = "com.ralriren.xqapp.action.msg_num_reset"
    const val ACTION_MSG_UI_UPDATE = "com.ralriren.xqapp.action.msg_ui_update"

    @JvmStatic
    fun broadcastMsgNumReset(context: Context) = context.sendLocal(ACTION_MSG_NUM_RESET)

    @JvmStatic
    fun broadcastMsgUiUpdate(context: Context) = context.sendLocal(ACTION_MSG_UI_UPDATE)
}

/**
 * Its action name differs from CardcastUiUpdateUtil's, so receivers of one do not get the other
 * even though both methods share a name.
 */
object MucgroupUpdateUtil {
    const val ACTION_UPDATE = "com.ralriren.xqapp.action.muc_group_update"

    @JvmStatic
    fun broadcastUpdateUi(context: Context) = context.sendLocal(ACTION_UPDATE)
}
