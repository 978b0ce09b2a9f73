/*
 * Remembers the open chat, its id and friend; leaveChatPage resets them to an empty id and null.
 */
package com.ralriren.xqapp.viewmodel

import androidx.lifecycle.ViewModel
import com.ralriren.xqapp.db.bean.Friend

/** The chat the user has open. */
class IMViewModel : ViewModel() {
    var mCurrentChatId: String = ""
    private var chatFriend: Friend? = null

    fun setChatFriend(friend: Friend) {
        chatFriend = friend
    }

    fun leaveChatPage() {
        mCurrentChatId = ""
        chatFriend = null
    }
}
