package com.ralriren.xqapp.im

import com.ralriren.xqapp.im.entity.NewFriendMessage
import com.ralriren.xqapp.livedatabus.LiveDataBus

/** Tells the screens that follow friend relations, on LiveDataBus "newFriend", about a changed record. */
class ListenerManager private constructor() {

    fun notifyNewFriend(loginUserId: String?, message: NewFriendMessage?, isRead: Boolean) =
        LiveDataBus.instance.with<NewFriendMessage?>("newFriend").postValue(message)

    companion object {
        private val instance = ListenerManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
