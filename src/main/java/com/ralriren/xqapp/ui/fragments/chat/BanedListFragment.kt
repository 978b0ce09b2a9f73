/*
 * Opens the page of muted members by navigating with the room under "room"; the page itself is a
 * WebPageFragment.
 */
package com.ralriren.xqapp.ui.fragments.chat

import android.os.Bundle
import androidx.navigation.NavController
import com.ralriren.xqapp.R
import com.ralriren.xqapp.im.entity.MucRoom
import com.ralriren.xqapp.ui.fragments.web.WebPageFragment

/** The muted members of a group: opens with "room". */
class BanedListFragment : WebPageFragment() {
    companion object {
        /**
         * MucRoom is Serializable, which is what lets it travel in the Bundle.
         */
        fun toManagerListPage(controller: NavController, room: MucRoom) =
            controller.navigate(R.id.action_to_baned_list, Bundle().apply { putSerializable("room", room) })
    }
}
