/*
 * Robolectric tests for the group management page of room "a1b2c3d4", which
 * GroupManagerFragment.toManagerPage opens with a MucRoom and a role. The tests flip switches,
 * pick from dialogs and feed results to the image picker, then check the stub server's room, the
 * local friend row for that room and the page's rows. open() waits until the name row shows the
 * server's room name, which marks the settings as loaded. tap() clears the trigger_last_time_key
 * tag before each click, so taps made close together all reach the page.
 */
package com.ralriren.xqapp

import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.utils.DoubleUtils
import com.ralriren.xqapp.broadcast.MsgBroadcast
import com.ralriren.xqapp.broadcast.MucgroupUpdateUtil
import com.ralriren.xqapp.db.DatabaseHelper
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.dialog.PayChooseDialog
import com.ralriren.xqapp.im.entity.MucRoom
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.stub.State
import com.ralriren.xqapp.ui.fragments.chat.GroupManagerFragment
import com.ralriren.xqapp.widget.SettingItemView
import com.ralriren.xqapp.widget.SwitchItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

class GroupManagerTest : AppTest() {
    /**
     * The same value serves as the MucRoom's jid and userId, and as the id of the room's local
     * friend row.
     */
    val jid = "a1b2c3d4"
    /**
     * Read from the server state again on every access, so each assertion sees the latest room.
     */
    val room: State.Room get() = server.state.room(jid)
    /**
     * Text of the most recent toast, or null if none has been shown.
     */
    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    /**
     * Role 1 shows the manager row and role 2 hides it; the room id "5f1e0c2a" travels apart from
     * the jid and comes back in orders and page arguments.
     */
    fun open(role: Int = 1) {
        GroupManagerFragment.toManagerPage(nav, MucRoom().apply { id = "5f1e0c2a"; this.jid = jid; userId = jid }, role)
        waitFor { right(R.id.st_room_name) == room.name }
    }

    fun right(id: Int) = view<SettingItemView>(id).contentView.text.toString()
    fun tap(id: Int) = view<View>(id).run { setTag(R.id.trigger_last_time_key, null); performClick() }
    fun pick(text: String) = find(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()
    fun friend() = FriendDao.getInstance().getFriend(me, jid)

    @Test
    fun settingsShowTheServerRoom() {
        // These are set before the page opens so it loads them: verification on checks the join
        // switch, and a timeout of 7.0 shows as 1周.
        room.isNeedVerify = 1
        room.chatRecordTimeOut = 7.0
        open()
        val ids = listOf(R.id.siv_all_baned, R.id.siv_join_identify, R.id.siv_allow_upload, R.id.siv_all_edit, R.id.siv_show_logcat, R.id.siv_allow_chat)
        // The expected switch states come from the server room's defaults plus isNeedVerify = 1.
        assertEquals(listOf(false, true, true, true, false, true), ids.map { view<SwitchItemView>(it).buttonChecked })
        assertEquals("1周", right(R.id.st_message_expire))
        assertEquals("青友群", right(R.id.st_room_name))
        assertTrue(view<View>(R.id.st_manager).isShown)
        open(2)
        assertFalse(view<View>(R.id.st_manager).isShown)
    }

    @Test
    fun switchesChangeTheServerRoomAndReload() {
        open()
        // Each switch maps to the server field it should flip; "all banned" counts as on when
        // talkTime is above 0.
        val values = mapOf<Int, (State.Room) -> Boolean>(
            R.id.siv_all_baned to { it.talkTime > 0 }, R.id.siv_join_identify to { it.isNeedVerify == 1 },
            R.id.siv_allow_upload to { it.allowUploadFile == 1 }, R.id.siv_all_edit to { it.allowModifyCard == 1 },
            R.id.siv_show_logcat to { it.isAttritionNotice == 1 }, R.id.siv_allow_chat to { it.allowSendCard == 1 },
        )
        for ((id, value) in values) {
            val was = value(room)
            // Renaming the server room before each click marks the reload: seeing "n" plus the
            // switch's id in the name row shows the page fetched the room again.
            room.name = "n$id"
            // The switch is set to pressed before the click, as a user's touch would leave it.
            view<SwitchItemView>(id).switchView.run { isPressed = true; performClick() }
            waitFor { right(R.id.st_room_name) == "n$id" }
            // Each click must invert both the server field and the switch's checked state.
            assertEquals(!was, value(room))
            assertEquals(!was, view<SwitchItemView>(id).buttonChecked)
        }
    }

    @Test
    fun expiryAndRenameReachServerAndLocalRow() {
        open()
        tap(R.id.st_message_expire)
        pick("1周")
        waitFor { right(R.id.st_message_expire) == "1周" }
        assertEquals(7.0, room.chatRecordTimeOut, 0.0)
        // The chosen expiry reaches both the server room and the local friend row as 7.0 days.
        assertEquals(7.0, friend().chatRecordTimeOut, 0.0)
        var posted: Any? = null
        LiveDataBus.getInstance().with("friendNameUpDate").observe(activity) { posted = it }
        // The empty name and the 33-character name are refused with their toasts and leave the
        // server name unchanged; 32 characters is the stated limit.
        for ((name, refusal) in listOf("" to "群组名称输入有误", "x".repeat(33) to "群组名称不能超过32个字符", "新群名" to null)) {
            tap(R.id.st_room_name)
            // In this dialog, the EditText is the second-to-last child of the confirm button's
            // parent, and the last child is the button clicked to submit.
            val box = find(ShadowDialog.getLatestDialog().window!!.decorView, "确定")!!.parent as ViewGroup
            (box.getChildAt(box.childCount - 2) as EditText).setText(name)
            box.getChildAt(box.childCount - 1).performClick()
            if (refusal != null) assertEquals(listOf(refusal, "青友群"), listOf(toast, room.name))
        }
        // An accepted rename posts the new name on "friendNameUpDate" and reaches the server room,
        // the local friend row and the name row.
        waitFor { posted == "新群名" }
        assertEquals("新群名", room.name)
        assertEquals("新群名", friend().nickName)
        assertEquals("新群名", right(R.id.st_room_name))
    }

    @Test
    fun expansionOrdersAndShowsUnpaidResult() {
        open()
        var result: Any? = null
        LiveDataBus.getInstance().with("roomExpansion").observe(activity) { result = it }
        tap(R.id.st_room_expansion)
        // Waits until the expansion dialog lists the 500-member option with its price.
        waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.let { find(it, "500人群 (¥50.0)") } != null }
        pick("500人群 (¥50.0)")
        val pay = ShadowDialog.getLatestDialog() as PayChooseDialog
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, pay.window!!.attributes.width)
        pay.findViewById<View>(R.id.btn_pay)!!.performClick()
        // The 20000 passed to waitFor gives the order and result more time than the other waits.
        waitFor(20000) { result != null }
        // Exactly one order exists, with goods 4, pay type 1 and the room id rather than the jid.
        server.state.orders.values.single().run { assertEquals(listOf(4, 1, "5f1e0c2a"), listOf(goodsId, payType, roomId)) }
        assertNotEquals("", result)
        assertEquals(result, toast)
        // Choosing the other payment creates an order with pay type 2; the log shows that payment
        // failing because its app is missing, and the dialog stays open.
        pay.findViewById<View>(R.id.tv_wechat)!!.performClick()
        pay.findViewById<View>(R.id.btn_pay)!!.performClick()
        waitFor { ShadowLog.getLogs().any { it.msg.contains("微信支付失败--->未安装微信") } }
        assertEquals(2, server.state.orders.values.last().payType)
        assertTrue(pay.isShowing)
    }

    fun picker(item: String): OnResultCallbackListener<LocalMedia> {
        // Resetting the picker library's DoubleUtils.lastClickTime through reflection lets each
        // call open the picker; the listener kept in the selector config is returned so the test
        // can deliver a result or a cancel directly.
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -1000)
        tap(R.id.st_room_avatar)
        pick(item)
        return SelectorProviders.getInstance().selectorConfig.onResultCallListener
    }

    @Test
    fun avatarPickedIsUploadedAndCancelFails() {
        open()
        val png = File(app.cacheDir, "a.png")
        // Writes a 4×2 PNG to the cache for both picks.
        png.outputStream().use { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The image loader's target tag changes identity when a new image loads, so comparing
        // references shows the avatar was reloaded.
        val glide = { view<View>(R.id.iv_avatar).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) }
        val loaded = glide()
        picker("相册").onResult(arrayListOf(LocalMedia().apply { realPath = png.path }))
        waitFor { glide() !== loaded }
        // The upload carries the jid, type "3", the avatar flag and the room's avatar path, and it
        // stamps an avatar time on the room.
        server.state.uploads.single().run { assertEquals(listOf(jid, "3", true, "/avatar/group/$jid.jpg"), listOf(userId, type, avatar, path)) }
        assertTrue(room.avatarTime > 0)
        // the camera's shot is uploaded as cropped to its centre square
        picker("拍摄").onResult(arrayListOf(LocalMedia().apply { realPath = png.path }))
        waitFor { server.state.uploads.size == 2 }
        val jpg = server.state.files["/avatar/group/$jid.jpg"]!!
        // The 4×2 source arrives as 2×2.
        assertEquals(2 to 2, BitmapFactory.decodeByteArray(jpg, 0, jpg.size).run { width to height })
        picker("拍摄").onCancel()
        // Cancelling the picker shows the upload-failure toast.
        assertEquals("上传失败", toast)
    }

    @Test
    fun dissolveDeletesRoomAndLocalDataThenLeaves() {
        val db = DatabaseHelper.getInstance().writableDatabase
        // Rows for the room in three tables let the test check that dissolving deletes all of
        // them.
        db.execSQL("INSERT INTO chat_message (owner_id, friend_id) VALUES (?, ?)", arrayOf(me, jid))
        db.execSQL("INSERT INTO room_member (room_id) VALUES (?)", arrayOf(jid))
        db.execSQL("INSERT INTO msg_roam_task (owner_id, user_id) VALUES (?, ?)", arrayOf(me, jid))
        // Opening the chat page first leaves a page beneath the manager, so the test can check
        // that leaving ends on the graph's start destination.
        nav.navigate(R.id.chatFragment)
        open()
        tap(R.id.btn_quite)
        waitFor { server.state.exits.isNotEmpty() }
        assertNull(server.state.room(jid))
        assertNull(friend())
        for (t in listOf("chat_message", "room_member", "msg_roam_task")) assertEquals(0, DatabaseUtils.queryNumEntries(db, t))
        // The last three broadcasts must arrive in this order.
        assertEquals(listOf(MsgBroadcast.ACTION_MSG_NUM_RESET, MsgBroadcast.ACTION_MSG_UI_UPDATE, MucgroupUpdateUtil.ACTION_UPDATE),
            shadowOf(app).broadcastIntents.map { it.action }.takeLast(3))
        assertEquals(State.Exit(me, jid), server.state.exits.single())
        assertEquals(nav.graph.startDestinationId, nav.currentDestination?.id)
    }

    @Test
    fun managerAndBannedRowsOpenTheirLists() {
        open()
        // Each triple holds a row, its destination and the role argument expected there: 1 for the
        // manager list, 0 for the banned list.
        for ((row, dest, role) in listOf(Triple(R.id.st_manager, R.id.managerListFragment, 1), Triple(R.id.st_banned_list, R.id.banedListFragment, 0))) {
            tap(row)
            idle()
            assertEquals(dest, nav.currentDestination?.id)
            assertEquals("5f1e0c2a", (page.requireArguments().getSerializable("room") as MucRoom).id)
            assertEquals(role, page.requireArguments().getInt("role"))
            nav.popBackStack()
            idle()
        }
    }
}
