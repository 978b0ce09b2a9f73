package com.ralriren.xqapp.bean

/** The server's record of one user's relation to another. */
class AttentionUser {
    var userId: String? = null
    var toUserId: String? = null
    var toNickName: String? = null
    var remarkName: String? = null
    var account: String? = null
    var status: Int = 0
    var offlineNoPushMsg: Int = 0
    var openTopChatTime: Long = 0
    var chatRecordTimeOut: Double = 0.0
    var isBeenBlack: Int = 0
}
