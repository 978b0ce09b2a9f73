package com.ralriren.xqapp.ui.fragments.search

import android.os.Bundle
import androidx.navigation.NavController
import com.ralriren.xqapp.R
import com.ralriren.xqapp.ui.fragments.web.WebPageFragment

/** Search in the chat history with a user ("isSingle") or group: opens with "userId". */
class SearchChatHistoryFragment : WebPageFragment() {
    companion object {
        fun toSearchChatHistoryFragment(controller: NavController, isSingle: Boolean, userId: String) =
            controller.navigate(R.id.action_to_search_chat_history, Bundle().apply {
                putBoolean("isSingle", isSingle)
                putString("userId", userId)
            })
    }
}
