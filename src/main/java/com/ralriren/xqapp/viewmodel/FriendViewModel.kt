package com.ralriren.xqapp.viewmodel

import androidx.lifecycle.ViewModel
import com.ralriren.xqapp.bean.AddAttentionResult
import com.ralriren.xqapp.bean.AttentionUser
import com.ralriren.xqapp.net.Api
import com.ralriren.xqapp.net.NetRoute

/** Calls about the signed-in user's relation to another user (toUserId). */
class FriendViewModel : ViewModel() {

    suspend fun loadFriendInfo(toUserId: String, userId: String): Resource<AttentionUser> =
        Api.post(NetRoute.FRIENDS_GET, mapOf("toUserId" to toUserId, "userId" to userId))

    suspend fun addFriend(userId: String, toUserId: String, fromAddType: Int): Resource<AddAttentionResult> =
        Api.post(NetRoute.FRIENDS_ADD, mapOf("userId" to userId, "toUserId" to toUserId, "fromAddType" to fromAddType))

    suspend fun agreeFriend(userId: String, toUserId: String): Resource<AttentionUser> =
        Api.post(NetRoute.FRIENDS_AGREE, mapOf("userId" to userId, "toUserId" to toUserId))

    suspend fun removeFriend(toUserId: String): Resource<Any> =
        Api.post(NetRoute.FRIENDS_DELETE, mapOf("toUserId" to toUserId))

    suspend fun addRemark(toUserId: String, remarkName: String): Resource<Any> =
        Api.post(NetRoute.FRIENDS_REMARK, mapOf("toUserId" to toUserId, "remarkName" to remarkName))

    suspend fun operateBlackByUserId(toUserId: String, isAdd: Boolean): Resource<Any> =
        Api.post(NetRoute.FRIENDS_BLACKLIST, mapOf("toUserId" to toUserId, "isAdd" to isAdd))

    /** Clears the chat history with toUserId; isSync clears the other side's too. */
    suspend fun clearMsgHistoryByUserId(toUserId: String, userId: String, type: Int, isSync: Boolean): Resource<Any> =
        Api.post(
            NetRoute.FRIENDS_CLEAR_MSG,
            mapOf("toUserId" to toUserId, "userId" to userId, "type" to type, "isSync" to isSync)
        )

    /** type 0 sets offlineNoPushMsg to isOpen, type 2 pins the chat when isOpen is 1. */
    suspend fun updateTopOrNotification(toUserId: String, userId: String, isOpen: Int, type: Int): Resource<AttentionUser> =
        Api.post(
            NetRoute.FRIENDS_TOP_NOTIFY,
            mapOf("toUserId" to toUserId, "userId" to userId, "isOpen" to isOpen, "type" to type)
        )

    /** Sets the message expiry, in days, of the chat with toUserId. */
    suspend fun updateFriendInfo(toUserId: String, chatRecordTimeOut: String): Resource<Any> =
        Api.post(NetRoute.FRIENDS_UPDATE, mapOf("toUserId" to toUserId, "chatRecordTimeOut" to chatRecordTimeOut))
}
