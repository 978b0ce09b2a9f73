/*
 * Robolectric tests that drive the friend screens (add-friend page, new-friend requests, profile
 * page) and the contact and blacklist adapters through clicks and navigation. Each test then
 * checks up to three places that must agree: the local FriendDao and NewFriendDao rows owned by
 * me, the stub server's relations and sent messages, and the visible views. Most checks sit inside
 * waitFor, because results arrive after delayed or background work, and several of those loops
 * call later() to move the main looper forward. open() returns only once the profile shows the
 * friend or non-friend layout, so later taps hit a loaded page.
 */
package com.ralriren.xqapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralriren.xqapp.bean.BaseSortData
import com.ralriren.xqapp.broadcast.CardcastUiUpdateUtil
import com.ralriren.xqapp.broadcast.OtherBroadcast
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.db.dao.NewFriendDao
import com.ralriren.xqapp.event.ChannelTools
import com.ralriren.xqapp.im.entity.NewFriendMessage
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.ui.fragments.contact.ContactAdapter
import com.ralriren.xqapp.ui.fragments.mine.BlackListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class FriendsTest : AppTest() {
    /**
     * Advances the main looper's clock by 600 ms and runs the work that comes due, such as posted
     * list binds.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    private fun tap(id: Int) = view<View>(id).performClick().also { idle() }
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun toasted(t: String) = ShadowToast.showedToast(t)
    private fun dest() = nav.currentDestination?.id
    private fun friend(id: String) = FriendDao.getInstance().getFriend(me, id)
    private fun record(id: String) = NewFriendDao.getInstance().getNewFriendById(me, id)
    /**
     * Scans the stub server's messages while holding the server.state monitor and reports whether
     * any went to `to` with a packet "type" field equal to type.
     */
    private fun sent(type: Int, to: String) = synchronized(server.state) {
        server.state.messages.any { it.to == to && it.packet["type"].asInt == type }
    }
    /**
     * Passes the id as the "user_id" argument and waits until exactly one of the friend-only block
     * and the add button shows; for example, open("100003") returns once the add button is visible
     * and ll_center is hidden.
     */
    private fun open(id: String, isFriend: Boolean = false) {
        nav.navigate(R.id.userInfoFragment, bundleOf("user_id" to id))
        waitFor { shown(R.id.ll_center) == isFriend && shown(R.id.btn_add_friend) != isFriend }
    }
    /**
     * The tag holds the image loader's request, whose text contains "model=<url>,"; the avatar
     * checks match on that piece.
     */
    private fun model(iv: ImageView) = iv.getTag(R.id.glide_custom_view_target_tag).toString()
    /**
     * Makes the list the activity's whole content view, so later() can lay it out and bind holders
     * that findViewHolderForAdapterPosition can then return.
     */
    private fun rows(a: RecyclerView.Adapter<*>) = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = a
        activity.setContentView(this)
        later()
    }

    @Test
    fun addFriendPageOpensSearchScanAndSharesWebsite() {
        nav.navigate(R.id.newFriendFragment)
        idle()
        tap(R.id.ll_add_friend)
        assertEquals(R.id.addFriendFragment, dest())
        for ((row, target) in listOf(R.id.search_layout to R.id.searchFriendFragment, R.id.ll_scan to R.id.scanFragment)) {
            tap(row)
            assertEquals(target, dest())
            nav.popBackStack()
            idle()
        }
        tap(R.id.ll_share_friend)
        // The share row starts a chooser that wraps an ACTION_SEND intent whose text is the share
        // link.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://xq.example.com/share", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun newFriendRequestIsListedReadAndAgreed() {
        NewFriendDao.getInstance().createOrUpdateNewFriend(NewFriendMessage().apply {
            ownerId = me; userId = "100004"; nickName = "老王"; type = 500; state = 11; unRead = 1
        })
        // Setting the server relation to 1 first lets the test see the accept move it to 2.
        server.state.relOf("100004", me).status = 1
        var unread: Int? = null
        // Records the last unread count posted on "updateUnreadNew"; opening the list should post
        // 0 once the request is marked read.
        LiveDataBus.instance.with<Int>("updateUnreadNew").observe(activity) { unread = it }
        nav.navigate(R.id.newFriendFragment)
        // Looks the first row's action button up again on every call, because a rebind can replace
        // the row's view.
        fun button() = view<RecyclerView>(R.id.ry_friend).getChildAt(0)?.findViewById<TextView>(R.id.btn_action)
        // The request must be listed with the 同意 label, and the count must drop to 0, before the
        // stored record is checked as read.
        waitFor { later(); button()?.text == "同意" && unread == 0 }
        assertTrue(record("100004").isRead && record("100004").unRead == 0)
        button()!!.performClick()
        // Accepting sends a type 501 packet to 100004 and moves the stored request from state 11
        // to 12; both server and local status then read 2.
        waitFor { sent(501, "100004") && record("100004").state == 12 }
        assertEquals(2, server.state.status(me, "100004"))
        assertEquals(2, friend("100004").status)
        waitFor { later(); button()?.text == "已添加" }
    }

    @Test
    fun contactRowsShowHeadersNamesAvatarsAndChecks() {
        // Five rows with letters A, A, M, Q and none; only the row for "a1b2c3d4" is a room
        // (roomFlag 1), and every row has the same nickname.
        val data = listOf("A" to "100002", "A" to "1400", "M" to "100005", "Q" to "a1b2c3d4", null to "10000").map { (l, id) ->
            BaseSortData(l, Friend().apply { userId = id; nickName = "阿明"; roomFlag = if (id == "a1b2c3d4") 1 else 0 })
        }
        val adapter = ContactAdapter(data, true)
        val rv = rows(adapter)
        fun row(i: Int) = (rv.findViewHolderForAdapterPosition(i) as ContactAdapter.ItemViewHolder).binding
        // a row with no letter gets no header
        assertEquals(listOf(true, false, true, true, false), (0..4).map { row(it).tvIndex.visibility == View.VISIBLE })
        // The ids 1400, 100005 and 10000 show fixed names in place of the shared nickname, while
        // the room row keeps it.
        assertEquals(listOf("阿明", "文件助手", "Mi团队", "阿明", "系统消息"), (0..4).map { row(it).ctContact.nameView.text })
        val head = server.url() + "/avatar"
        // A user's avatar path is its folder and then its id, with "2" for 100002; a room's path
        // goes under "group".
        assertTrue(model(row(0).ctContact.avatarView).contains("model=$head/2/100002.jpg,"))
        assertTrue(model(row(3).ctContact.avatarView).contains("model=$head/group/a1b2c3d4.jpg,"))
        // Section lookups use the letter's char code: M first appears at row 2, no row has B,
        // which gives -1, and row 1 belongs to A.
        assertEquals(2, adapter.getPositionForSection('M'.code))
        assertEquals(-1, adapter.getPositionForSection('B'.code))
        assertEquals('A'.code, adapter.getSectionForPosition(1))
        // The adapter was built with true, so rows have checkboxes; after selecting row 1 and
        // rebinding, only that row is checked and returned.
        adapter.setSelectItem(1, true)
        later()
        assertTrue(row(1).ctContact.checkBox.run { isShown && isChecked } && !row(0).ctContact.checkBox.isChecked)
        assertEquals(listOf("1400"), adapter.getSelectItem().map { it.userId })
        // A ContactAdapter built with the data alone hides the checkboxes.
        rv.adapter = ContactAdapter(data)
        later()
        assertEquals(View.GONE, row(1).ctContact.checkBox.visibility)
    }

    @Test
    fun blackListRowsShowNamesAndAvatarPaths() {
        val rv = rows(BlackListAdapter(listOf(
            Friend().apply { userId = "100002"; nickName = "阿明"; remarkName = "明哥" },
            Friend().apply { userId = "123456"; nickName = "老王" },
        )))
        // A remark name, when set, replaces the nickname; in both rows the expected folder equals
        // the id modulo 10000 (100002 gives 2, 123456 gives 3456).
        for ((i, row) in listOf("明哥" to "2/100002", "老王" to "3456/123456").withIndex()) {
            val b = (rv.findViewHolderForAdapterPosition(i) as BlackListAdapter.ItemViewHolder).binding
            assertEquals(row.first, b.tvFriendName.text)
            assertTrue(model(b.ivFriendAvatar).contains("model=${server.url()}/avatar/${row.second}.jpg,"))
        }
    }

    @Test
    fun profileShowsServerInfoAndRelation() {
        // Storing a stale nickname locally lets the test see the profile load overwrite it with
        // the server's name.
        FriendDao.getInstance().updateNickName(me, "100002", "旧名")
        open("100002", true)
        assertEquals("昵称：阿明", text(R.id.tv_nick_name))
        assertEquals("xq002", text(R.id.tv_user_link))
        assertTrue(shown(R.id.rl_share))
        assertEquals("阿明", friend("100002").nickName)
        // A non-friend profile hides the share row, and sending a message shows the 请加好友 toast
        // instead of opening the chat.
        open("100003")
        assertTrue(!shown(R.id.rl_share))
        tap(R.id.ll_send_msg)
        assertTrue(toasted("请加好友"))
        // The three fixed accounts show fixed titles and hide both the more row and the share row,
        // even though they are not friends.
        for ((id, title) in listOf("100005" to "Mi团队", "10000" to "系统消息", "1400" to "文件助手")) {
            open(id)
            assertEquals(title, text(R.id.tv_user_name))
            assertTrue(!shown(R.id.ll_more) && !shown(R.id.rl_share))
        }
    }

    @Test
    fun addFriendFromProfile() {
        open("100003")
        tap(R.id.btn_add_friend)
        // A successful add shows both toasts, sends a type 508 packet to 100003 and stores the
        // request as state 22.
        waitFor { toasted("添加了好友") && toasted("操作成功") }
        assertTrue(sent(508, "100003"))
        assertEquals(22, record("100003").state)
        open("100004")
        // the first request fails on its way out
        var fail = true
        // The handler answers channel code 8194 with 12290 only while fail is true and then clears
        // the flag, so only the first add fails and leaves the record at state 10.
        ChannelTools.addHandler { code, msg ->
            if (code == 8194 && fail) ChannelTools.postChannel(12290, msg).also { fail = false }
        }
        tap(R.id.btn_add_friend)
        waitFor { toasted("操作失败") }
        assertEquals(10, record("100004").state)
        Thread.sleep(600) // safeClick drops a second tap within 600 ms
        tap(R.id.btn_add_friend)
        // The second tap goes through, and the page switches to the friend layout.
        waitFor { shown(R.id.ll_center) && !shown(R.id.btn_add_friend) }
        assertEquals(22, record("100004").state)
        // The new friend row carries status 2 and the greeting as its last content.
        assertEquals(2 to "你们已经是好友了，开始聊天吧", friend("100004").run { status to content })
    }

    @Test
    fun friendActionsOnProfile() {
        open("100002", true)
        tap(R.id.ll_send_msg)
        assertEquals(R.id.chatFragment, dest())
        // The chat page gets the friend as a serializable "friend" argument; the QR page gets only
        // the user id as "userId".
        assertEquals("100002", (nav.currentBackStackEntry!!.arguments!!.getSerializable("friend") as Friend).userId)
        nav.popBackStack()
        idle()
        tap(R.id.iv_share_link)
        assertEquals(R.id.qrCodeFragment, dest())
        assertEquals("100002", nav.currentBackStackEntry!!.arguments!!.getString("userId"))
        nav.popBackStack()
        idle()
        tap(R.id.ll_more)
        // The more row opens a popup window; find picks the menu entry by its text.
        find(shadowOf(app).latestPopupWindow.contentView, "设置备注")!!.performClick()
        // In the remark dialog, the EditText shares a parent with the confirm button, so the first
        // EditText among that button's siblings takes the new remark.
        val ok = find(ShadowDialog.getLatestDialog().window!!.decorView, "确定")!!
        (ok.parent as ViewGroup).children.filterIsInstance<EditText>().first().setText("明哥")
        ok.performClick()
        // The remark must reach both the server relation and the local friend row before the title
        // shows it.
        waitFor { server.state.rel(me, "100002").remarkName == "明哥" && friend("100002").remarkName == "明哥" }
        assertEquals("明哥", text(R.id.tv_user_name))
        // Changing a remark sends both the UI-update and the remark-change broadcasts.
        val actions = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue(actions.containsAll(listOf(CardcastUiUpdateUtil.ACTION_UPDATE_UI, OtherBroadcast.ACTION_REMARK_CHANGE)))
        Thread.sleep(600) // safeClick drops a second tap within 600 ms
        tap(R.id.ll_more)
        find(shadowOf(app).latestPopupWindow.contentView, "删除好友")!!.performClick()
        // Deleting returns to the find page, sets the server status to 0, sends a type 505 packet,
        // removes the local friend row and stores the request as state 16.
        waitFor { dest() == R.id.findFragment }
        assertEquals(0, server.state.status(me, "100002"))
        waitFor { sent(505, "100002") }
        assertEquals(null, friend("100002"))
        assertEquals(16, record("100002").state)
    }
}
