package com.ralriren.xqapp.im.util

import com.ralriren.xqapp.im.entity.ChatMessage
import com.ralriren.xqapp.utils.DateFormatUtil
import com.ralriren.xqapp.utils.TimeUtils

object MessageUtil {
    /** Type 10 tip telling the chat its messages now expire after that many days. */
    @JvmStatic
    fun generateMessageExpiredAutoDeleteTip(userId: String?, nickName: String?, toUserId: String?, overTime: Double) =
        ChatMessage().apply {
            type = 10
            fromUserId = userId
            fromUserName = nickName
            this.toUserId = toUserId
            content = "$nickName 设置了消息过期时间：${DateFormatUtil.timeStr(overTime)}"
            timeSend = TimeUtils.sk_time_current_time()
        }
}
