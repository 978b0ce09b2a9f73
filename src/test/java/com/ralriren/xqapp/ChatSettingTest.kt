/*
 * Drives the chat settings page for user 100002 against the stub server, checking that each row
 * and menu item changes both the server's state and the local database. Helpers read the server
 * through st, tap views past the click delay, open popups and pick their rows by text. Each test
 * opens the page with open, which waits until the account row is filled in from the server.
 */
package com.ralriren.xqapp

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralriren.xqapp.bean.AttentionUser
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.db.dao.NewFriendDao
import com.ralriren.xqapp.db.dao.UserDao
import com.ralriren.xqapp.stub.State
import com.ralriren.xqapp.ui.fragments.chat.ChatSettingFragment
import com.ralriren.xqapp.widget.SettingItemView
import com.ralriren.xqapp.widget.SwitchItemView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ChatSettingTest : AppTest() {
    val him = "100002"

    /**
     * The server changes its state on its own threads, so every read locks on that state.
     */
    fun <T> st(f: State.() -> T): T = synchronized(server.state) { server.state.f() }
    fun rel() = st { rel(me, him) }
    fun friend() = FriendDao.getInstance().getFriend(me, him)
    fun state() = NewFriendDao.getInstance().getNewFriendById(me, him).state
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun right(id: Int) = view<SettingItemView>(id).contentView.text.toString()
    fun icon() = shadowOf(view<ImageView>(R.id.iv_notification).drawable).createdFromResId
    fun args() = nav.currentBackStackEntry!!.arguments!!

    fun open() {
        ChatSettingFragment.toChatPage(nav, him, me)
        waitFor { text(R.id.tv_account).isNotEmpty() }
    }

    // safeClick drops a tap within 600 ms of the last one
    fun tap(id: Int) = view<View>(id).run {
        // With no last time the tag reads as 0, so the 600 ms check passes at once.
        setTag(R.id.trigger_last_time_key, null)
        performClick()
        idle()
    }

    fun popup() = shadowOf(app).latestPopupWindow.contentView as ViewGroup
    fun pick(label: String) = find(popup(), label)!!.performClick().also { idle() }
    fun menu(): List<String> {
        tap(R.id.iv_right)
        // Popup rows are TextViews in one column, as BasePopUp adds them, so the menu is read in
        // order.
        return popup().run { (0 until childCount).map { (getChildAt(it) as TextView).text.toString() } }
    }

    fun input(v: View) = first(v, EditText::class.java)

    fun flip() = view<SwitchItemView>(R.id.siv_add_to_top).switchView.run {
        // isPressed is set around the click so it looks like a user's press to code that checks
        // isPressed.
        isPressed = true
        performClick()
        isPressed = false
        idle()
    }

    @Test
    fun infoShowsTheServerRelation() {
        // Image type 1 is TYPE_INT_RGB; the path holds 2 because ImageUtils files user 100002
        // under 100002 % 10000 = 2.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 5, 1), "png", it) }
        st { files["/avatar/2/100002.jpg"] = png.toByteArray() }
        open()
        assertEquals("阿明", text(R.id.tv_user_name))
        assertEquals("xq002", text(R.id.tv_account))
        assertEquals("关闭消息通知", text(R.id.tv_notification))
        assertEquals(R.drawable.ic_setting_notification, icon())
        assertEquals(false, view<SwitchItemView>(R.id.siv_add_to_top).buttonChecked)
        assertEquals("已启用加密传输", right(R.id.st_post_way))
        assertEquals("永久", right(R.id.st_over_time))
        // a 3x5 picture from the server replaces the square placeholder
        waitFor { (view<ImageView>(R.id.iv_avatar).drawable as? BitmapDrawable)?.bitmap?.run { width < height } == true }
        // A 30-day expiry maps to the one-month label through DateFormatUtil; popping and
        // reopening makes the page load again.
        st { rel(me, him).apply { remarkName = "明哥"; offlineNoPushMsg = 1; openTopChatTime = 9; chatRecordTimeOut = 30.0 } }
        nav.popBackStack()
        open()
        assertEquals("明哥", text(R.id.tv_user_name))
        assertEquals("明哥", friend().nickName)
        assertEquals("开启消息通知", text(R.id.tv_notification))
        assertEquals(R.drawable.ic_setting_notification_close, icon())
        assertEquals(true, view<SwitchItemView>(R.id.siv_add_to_top).buttonChecked)
        assertEquals("1个月", right(R.id.st_over_time))
    }

    @Test
    fun notifyAndPinFollowTheServer() {
        open()
        tap(R.id.ll_notification)
        waitFor { text(R.id.tv_notification) == "开启消息通知" }
        assertEquals(1, rel().offlineNoPushMsg)
        assertEquals(R.drawable.ic_setting_notification_close, icon())
        tap(R.id.ll_notification)
        waitFor { text(R.id.tv_notification) == "关闭消息通知" }
        assertEquals(0, rel().offlineNoPushMsg)
        flip()
        waitFor { rel().openTopChatTime > 0 }
        // Clearing the sessions makes the next call fail: the switch returns to checked, the toast
        // asks for a new sign-in, and the pin stays on the server.
        st { sessions.clear() }
        flip()
        waitFor { view<SwitchItemView>(R.id.siv_add_to_top).buttonChecked }
        assertEquals("请重新登录", toast())
        assertTrue(rel().openTopChatTime > 0)
    }

    @Test
    fun expiryRowSetsTimeoutAndSendsTip() {
        open()
        assertEquals(View.VISIBLE, view<View>(R.id.st_over_time).visibility)
        tap(R.id.st_over_time)
        pick("1周")
        waitFor { friend().chatRecordTimeOut == 7.0 }
        assertEquals(7.0, rel().chatRecordTimeOut, 0.0)
        assertEquals("1周", right(R.id.st_over_time))
        // A packet of type 10 to him is the tip about the new expiry.
        waitFor { st { messages.any { it.to == him && it.packet["type"].asInt == 10 } } }
        // getJolnChannel queries the package manager on each call, so the reopened page sees "on"
        // and hides the expiry row.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("JOLN_CHANNEL", "on")
        nav.popBackStack()
        open()
        assertEquals(View.GONE, view<View>(R.id.st_over_time).visibility)
    }

    @Test
    fun moreMenuItemsFollowTheLocalStatus() {
        open()
        assertEquals(listOf("备注", "删除好友", "加入黑名单", "举报"), menu())
        // Local status alone decides the menu: -1 offers removing from the blacklist, 0 offers
        // adding, and with no friend row only remark and report remain.
        FriendDao.getInstance().updateFriendStatus(me, him, -1)
        assertEquals(listOf("备注", "移出黑名单", "添加好友", "举报"), menu())
        FriendDao.getInstance().updateFriendStatus(me, him, 0)
        assertEquals(listOf("备注", "添加好友", "加入黑名单", "举报"), menu())
        FriendDao.getInstance().deleteFriend(me, him)
        assertEquals(listOf("备注", "举报"), menu())
        pick("举报")
        assertEquals(R.id.reportFragment, nav.currentDestination?.id)
        // The report page gets type 1 and the user's id.
        assertEquals(1, args().getInt("type"))
        assertEquals(him, args().getString("userId"))
    }

    @Test
    fun remarkAndFriendItemsReachTheServer() {
        open()
        menu()
        pick("备注")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        input(dialog)!!.setText("老友")
        find(dialog, "确定")!!.performClick()
        waitFor { friend().remarkName == "老友" }
        assertEquals("老友", rel().remarkName)
        assertEquals("老友", text(R.id.tv_user_name))
        // The friendship is removed on the server in both directions and set to 0 locally, so the
        // menu offers adding again.
        st { friends.removeIf { it.toUserId == him || it.userId == him } }
        FriendDao.getInstance().updateFriendStatus(me, him, 0)
        menu()
        pick("添加好友")
        waitFor { friend()?.status == 2 }
        assertEquals(2, st { status(me, him) })
        assertEquals("操作成功", toast())
        // The new-friend record ends in state 22 and the friend row shows the greeting.
        assertEquals(22 to "你们已经是好友了，开始聊天吧", state() to friend().content)
        menu()
        pick("删除好友")
        waitFor { friend() == null }
        assertEquals(0, st { status(me, him) })
        // Deleting also sends a packet of type 505.
        waitFor { st { messages.any { it.packet["type"].asInt == 505 } } }
    }

    @Test
    fun blackListEchoSetsTheLocalStatus() {
        // Notices of blacklist changes land on the row of user 10001, which notice reads.
        FriendDao.getInstance().createOrUpdateFriend(Friend().apply { ownerId = me; userId = "10001" })
        fun notice() = FriendDao.getInstance().getFriend(me, "10001").content
        open()
        menu()
        pick("加入黑名单")
        waitFor { friend().status == -1 }
        assertEquals(-1, st { status(me, him) })
        assertEquals(18 to "已加入黑名单 小青", state() to notice())
        menu()
        pick("移出黑名单")
        waitFor { friend().status == 2 }
        assertEquals(2, st { status(me, him) })
        assertEquals(27 to "小青移出了黑名单", state() to notice())
        // With isBeenBlack 1 on the saved user's friends record, removing him from the blacklist
        // leaves status 19 instead of 2.
        UserDao.getInstance().run { saveUser(getUserByUserId(me).apply { friends = AttentionUser().apply { isBeenBlack = 1 } }) }
        menu()
        pick("加入黑名单")
        waitFor { friend().status == -1 }
        menu()
        pick("移出黑名单")
        waitFor { friend().status == 19 }
    }

    @Test
    fun clearRowsAndSearchRow() {
        // One message goes each way, so a one-sided clear can be told apart from a clear of both
        // sides.
        fun seed() = st { messages.clear(); listOf(me to him, him to me).forEach { (a, b) -> messages.add(State.Msg().apply { from = a; to = b }) } }
        open()
        // Each clear is tried both through its row and through the matching item of the more
        // popup.
        for ((clear, label) in listOf(R.id.stv_single to null, R.id.ll_more to "清空我的聊天记录")) {
            seed()
            tap(clear)
            label?.let { pick(it) }
            waitFor { st { messagesFor(me, him).isEmpty() } }
            // messagesFor(him, me) still counts both seeded messages.
            assertEquals(2, st { messagesFor(him, me).size })
        }
        for ((clear, label) in listOf(R.id.stv_all to null, R.id.ll_more to "清空双方聊天记录")) {
            seed()
            tap(clear)
            label?.let { pick(it) }
            waitFor { st { messages.isEmpty() } }
        }
        tap(R.id.ll_search)
        // The search row opens the history search with the user's id.
        assertEquals(R.id.searchChatHistoryFragment, nav.currentDestination?.id)
        assertEquals(him, args().getString("userId"))
    }
}
