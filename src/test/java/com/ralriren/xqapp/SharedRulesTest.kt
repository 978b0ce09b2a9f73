/*
 * Checks rules shared across screens, with no server running. It covers friend and new-friend rows
 * changed through FriendDao, NewFriendDao and FriendHelper, ChannelTools posts reaching a shown
 * BaseFragment, expiry labels paired with day counts by DateFormatUtil, and avatar URLs from
 * ImageUtils. Every test starts from AppTest.resetStatics().
 */
package com.ralriren.xqapp

import android.os.Looper
import com.blankj.utilcode.util.SPUtils
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.databinding.FragmentWebPageBinding
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.db.dao.NewFriendDao
import com.ralriren.xqapp.event.ChannelTools
import com.ralriren.xqapp.helper.FriendHelper
import com.ralriren.xqapp.im.entity.NewFriendMessage
import com.ralriren.xqapp.utils.DateFormatUtil
import com.ralriren.xqapp.utils.ImageUtils
import com.ralriren.xqapp.utils.toStringValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedRulesTest {
    private val friends = FriendDao.getInstance()
    private val records = NewFriendDao.getInstance()

    @Before
    fun reset() = AppTest.resetStatics()

    /**
     * Builds a new-friend record owned by user 1, with nickname n plus the id and one unread; only
     * the state and time vary between calls.
     */
    private fun record(userId: String, state: Int, time: Long) = NewFriendMessage().apply {
        ownerId = "1"; this.userId = userId; nickName = "n$userId"; this.state = state; timeSend = time; unRead = 1
    }

    @Test
    fun friendStatusChangesThroughTheDaos() {
        records.createOrUpdateNewFriend(record("2", 11, 1))
        // Raising the record to 2 creates friend (1, 2) with status 2, and the record's nickname
        // n2 becomes its shown name.
        records.ascensionNewFriend(record("2", 11, 1), 2)
        assertEquals(2, friends.getFriend("1", "2").status)
        assertEquals("n2", friends.getFriend("1", "2").showName)
        friends.updateFriendStatus("1", "2", -1)
        assertEquals(-1, friends.getFriend("1", "2").status)
        // A room row whose room id differs from its user id jid. Both updates below find it by
        // room id, and reads by room id and by jid both see the changes.
        friends.createOrUpdateFriend(Friend().apply { ownerId = "1"; userId = "jid"; roomId = "room"; roomFlag = 1 })
        friends.updateNickName("1", "room", "群")
        friends.updateChatRecordTimeOut("room", 7.0)
        assertEquals("群", friends.getMucFriendByRoomId("1", "room").nickName)
        assertEquals(7.0, friends.getFriend("1", "jid").chatRecordTimeOut, 0.0)
        FriendHelper.removeAttentionOrFriend("1", "2")
        assertNull(friends.getFriend("1", "2"))
    }

    @Test
    fun newFriendStateChangesThroughTheDaos() {
        records.createOrUpdateNewFriend(record("2", 11, 1))
        records.createOrUpdateNewFriend(record("3", 10, 2))
        records.markNewFriendRead("1")
        records.resetAllNewFriendUnRead("1")
        records.changeNewFriendState("3", 12)
        val all = records.getAllNewFriendMsg("1")
        // The list comes newest first: record 3, sent at time 2, precedes record 2, sent at time
        // 1. The two mark calls leave both records read with no unread count.
        assertEquals(listOf("3", "2"), all.map { it.userId })
        assertEquals(listOf(12, 11), all.map { it.state })
        assertEquals(listOf(true, true), all.map { it.isRead })
        assertEquals(listOf(0, 0), all.map { it.unRead })
    }

    /**
     * Records each channel code it receives and whether the handler ran on the main looper.
     */
    class Probe : BaseFragment<FragmentWebPageBinding>() {
        val got = mutableListOf<Pair<Int, Boolean>>()
        override fun getViewBinding() = FragmentWebPageBinding.inflate(layoutInflater)
        override fun handleEventBus(channelCode: Int, data: Any?) {
            got += channelCode to (Looper.myLooper() == Looper.getMainLooper())
        }
    }

    @Test
    fun channelPostReachesAShownPageOnTheMainThread() {
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val probe = Probe()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, probe).commitNow()
        // The posting thread has finished before the looper idles, so a true flag shows that
        // delivery was moved onto the main thread.
        Thread { ChannelTools.postChannel(12289, "x") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(12289 to true), probe.got)
        activity.supportFragmentManager.beginTransaction().remove(probe).commitNow()
        // Once removed, the page receives nothing more, so the list stays at one entry.
        ChannelTools.postChannel(12290, "x")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, probe.got.size)
    }

    @Test
    fun expiryLabelsAndDaysPairUp() {
        val labels = listOf(R.string.permanent, R.string.one_hour, R.string.one_day, R.string.one_week,
            R.string.one_month, R.string.one_season, R.string.one_year).map { toStringValue(it) }
        labels.forEach { assertEquals(it, DateFormatUtil.timeStr(DateFormatUtil.getOverTime(it))) }
        // One hour is stored as 0.04 days and permanent as -1.0. timeStr also turns 0.0 into the
        // permanent label.
        assertEquals(listOf(-1.0, 0.04, 1.0, 7.0, 30.0, 90.0, 365.0), labels.map { DateFormatUtil.getOverTime(it) })
        assertEquals(labels[0], DateFormatUtil.timeStr(0.0))
    }

    @Test
    fun avatarPathsAreBucketedByIdModulo10000() {
        SPUtils.getInstance().put("avatarThumbHead", "http://h/avatar")
        // The bucket is the id modulo 10000: 123456 gives 3456, and 10 stays 10. A null id gives
        // bucket 0 and an empty file name.
        assertEquals("http://h/avatar/3456/123456.jpg", ImageUtils.avatarPath("123456"))
        assertEquals("http://h/avatar/10/10.jpg", ImageUtils.avatarPath("10"))
        assertEquals("http://h/avatar/0/.jpg", ImageUtils.avatarPath(null))
    }
}
