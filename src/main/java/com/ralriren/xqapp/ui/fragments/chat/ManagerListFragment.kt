/*
 * Opens the page of a group's managers through R.id.action_to_manager_list, passing the room and a
 * role with it.
 */
package com.ralriren.xqapp.ui.fragments.chat

import android.os.Bundle
import androidx.navigation.NavController
import com.ralriren.xqapp.R
import com.ralriren.xqapp.im.entity.MucRoom
import com.ralriren.xqapp.ui.fragments.web.WebPageFragment

/** The managers of a group: opens with "room" and "role". */
class ManagerListFragment : WebPageFragment() {
    companion object {
        fun toManagerListPage(controller: NavController, room: MucRoom, role: Int) =
            controller.navigate(R.id.action_to_manager_list, Bundle().apply {
                putSerializable("room", room)
                putInt("role", role)
            })
    }
}
