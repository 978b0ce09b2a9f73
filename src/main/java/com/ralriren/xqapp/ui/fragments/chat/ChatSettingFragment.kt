/*
 * Shows the chat settings page for one contact and applies the user's changes to them. Data is
 * loaded through the activity-scoped FriendViewModel and fills the avatar, name, account, mute,
 * pin and expiry rows. Each action launches in viewLifecycleOwner's lifecycleScope and reads a
 * result carrying success and failure flags. Several actions return early when neither flag is
 * set. Friend and blacklist actions post a NewFriendMessage on channel 8194 and remember its
 * packetId. handleEventBus then matches the channel 12289 reply by that packetId before finishing
 * the local database updates, or clears the pending ids on 12290.
 */
package com.ralriren.xqapp.ui.fragments.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.lxj.xpopup.XPopup
import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.bean.AttentionUser
import com.ralriren.xqapp.broadcast.CardcastUiUpdateUtil
import com.ralriren.xqapp.broadcast.OtherBroadcast
import com.ralriren.xqapp.databinding.FragmentChatSettingBinding
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.db.bean.User
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.db.dao.NewFriendDao
import com.ralriren.xqapp.db.dao.UserDao
import com.ralriren.xqapp.event.ChannelTools
import com.ralriren.xqapp.helper.FriendHelper
import com.ralriren.xqapp.helper.MessageHelper
import com.ralriren.xqapp.im.ListenerManager
import com.ralriren.xqapp.im.entity.ChatMessage
import com.ralriren.xqapp.im.entity.NewFriendMessage
import com.ralriren.xqapp.im.util.MessageUtil
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.livedatabus.event.EventUser
import com.ralriren.xqapp.ui.fragments.mine.ReportFragment
import com.ralriren.xqapp.ui.fragments.search.SearchChatHistoryFragment
import com.ralriren.xqapp.utils.DateFormatUtil
import com.ralriren.xqapp.utils.ImageUtils
import com.ralriren.xqapp.utils.TimeUtils
import com.ralriren.xqapp.utils.getDp
import com.ralriren.xqapp.utils.getJolnChannel
import com.ralriren.xqapp.utils.getScreenWidth
import com.ralriren.xqapp.utils.getStatusBarHeight
import com.ralriren.xqapp.utils.safeClick
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue
import com.ralriren.xqapp.viewmodel.FriendViewModel
import com.ralriren.xqapp.widget.popup.ChatSelectItem
import com.ralriren.xqapp.widget.popup.ClearHistoryPopUp
import com.ralriren.xqapp.widget.popup.MoreListPopUp
import com.ralriren.xqapp.widget.popup.NormalItemPopUp
import java.io.File
import kotlinx.coroutines.launch
import me.jessyan.autosize.utils.AutoSizeUtils

/**
 * 聊天设置
 */
class ChatSettingFragment : BaseFragment<FragmentChatSettingBinding>() {
    /**
     * Bundle.getString with a default returns "" when the key is absent, so these are null only
     * when the fragment has no arguments; callers replace null with "" or orEmpty().
     */
    private val mUserId by lazy { arguments?.getString(key_from_user_id, "") }
    private val mToUserId by lazy { arguments?.getString(key_to_user_id, "") }
    /**
     * activityViewModels returns the one FriendViewModel instance held by the host activity,
     * shared with other fragments of that activity.
     */
    private val friendViewModel by activityViewModels<FriendViewModel>()
    /**
     * packetId of the pending blacklist message; "" means none is pending. It is set in
     * operateBlackList and compared and reset in handleEventBus.
     */
    private var mCurrentPacketId = ""
    /**
     * packetId of the pending add-friend message, set in operateFriend and cleared when a matching
     * 12289 reply or any 12290 reply arrives.
     */
    var mAddPacketId = ""

    /**
     * Labels for the expiry popup; the selected item is passed to DateFormatUtil.getOverTime,
     * whose Double becomes the argument of changeOverTime.
     */
    private val overTimeList = listOf(
        toStringValue(R.string.permanent),
        toStringValue(R.string.one_hour),
        toStringValue(R.string.one_day),
        toStringValue(R.string.one_week),
        toStringValue(R.string.one_month),
        toStringValue(R.string.one_season),
        toStringValue(R.string.one_year)
    )

    companion object {
        // Writes both ids under the same private keys the lazy mUserId and mToUserId fields read,
        // so the keys and this helper must change together.
        fun toChatPage(controller: NavController, toUserId: String, fromUserId: String) {
            val bundle = Bundle()
            bundle.putString(key_to_user_id, toUserId)
            bundle.putString(key_from_user_id, fromUserId)
            controller.navigate(R.id.action_to_chat_setting, bundle)
        }

        private const val key_from_user_id = "userId"
        private const val key_to_user_id = "toUserId"
    }

    /**
     * True unless the loaded or returned offlineNoPushMsg equals 1; the notification row click
     * derives the value it sends from this flag.
     */
    var isOpenNotification = false
    override fun getViewBinding(): FragmentChatSettingBinding =
        FragmentChatSettingBinding.inflate(layoutInflater)

    override fun initView() {
        super.initView()
        setStatusBarFull(mBinding.viewStatus)
        setToolBarStyle(
            mBinding.toolbar.toolbar,
            toStringValue(R.string.str_chat_info),
            true,
            bgColor = R.color.transparent,
            iconRight = R.drawable.ic_chat_more
        )
        // The expiry row is shown only when getJolnChannel returns exactly "off"; any other value
        // hides it with GONE.
        val jolnChannel = getJolnChannel(requireContext())
        mBinding.stOverTime.setVisibility(if (jolnChannel == "off") View.VISIBLE else View.GONE)
    }

    override fun initData() {
        super.initData()
        // The load is tied to the view lifecycle, so it is cancelled if the view is destroyed; the
        // UI is filled only when the result succeeds with non-null data, and a failure leaves the
        // defaults on screen.
        viewLifecycleOwner.lifecycleScope.launch {
            val resource = friendViewModel.loadFriendInfo(mToUserId ?: "", mUserId ?: "")
            if (resource.success) {
                if (resource.data != null) {
                    updateUI(resource.data!!)
                }
            }
        }
    }

    /**
     * 更新UI
     */
    private fun updateUI(bean: AttentionUser) {
        mBinding.ivAvatar.let {
            // Avatar path is key, then toUserId modulo 10000, then the id plus ".jpg"; for
            // toUserId "123456" this gives key/3456/123456.jpg.
            val key = SPUtils.getInstance().getString("avatarThumbHead")
            val mFileName: String = key + File.separator + (bean.toUserId ?: "0").toInt()
                .rem(10000) + File.separator + bean.toUserId.orEmpty() + ".jpg"
            LogUtils.d("avatar==>${mFileName}")
            ImageUtils.loadAvatar(requireContext(), bean.toUserId.orEmpty(), mFileName, it)
        }
        // offlineNoPushMsg of 1 means the text offers to open notifications and the closed icon is
        // shown; any other value shows the opposite pair.
        isOpenNotification = bean.offlineNoPushMsg != 1
        mBinding.tvNotification.text =
            if (!isOpenNotification) toStringValue(R.string.str_open_notification) else toStringValue(R.string.str_close_notification)
        mBinding.ivNotification.setImageResource(if (!isOpenNotification) R.drawable.ic_setting_notification_close else R.drawable.ic_setting_notification)
        // The pin switch is checked whenever openTopChatTime is positive; setting it here does not
        // send a request because the switch listener ignores unpressed changes.
        mBinding.sivAddToTop.buttonChecked = bean.openTopChatTime > 0L
        mBinding.sivChatLogo.buttonChecked = false
        mBinding.tvUserName.text = getShowName(bean)
        mBinding.tvAccount.text = bean.account
        mBinding.stPostWay.setRightContent("已启用加密传输")
        // The expiry row shows chatRecordTimeOut formatted by DateFormatUtil.timeStr, the same
        // formatter changeOverTime uses after a successful change.
        mBinding.stOverTime.setRightContent(DateFormatUtil.timeStr(bean.chatRecordTimeOut))

    }


    /**
     * Prefers the remark name and falls back to toNickName when the remark is null or empty. The
     * chosen name is also written to the local friend record as its nickname on every load, so a
     * remark overwrites the stored nickname.
     */
    private fun getShowName(attentionUser: AttentionUser): String? {
        var content = attentionUser.remarkName
        if (content.isNullOrEmpty()) {
            content = attentionUser.toNickName
        }
        FriendDao.getInstance().updateNickName(mUserId, mToUserId, content)
        return content
    }

    override fun initListener() {
        super.initListener()
        mBinding.stOverTime.safeClick {
            // The popup is shown before bindData supplies its title, items and selection callback.
            val overTimePopUp = NormalItemPopUp(requireContext())
            overTimePopUp.showPopupWindow()
            overTimePopUp.bindData(
                "消息过期自动销毁",
                overTimeList,
                itemListener = {
                    changeOverTime(DateFormatUtil.getOverTime(it))
                })
        }
        // Only changes made by a press are sent, so programmatic updates from updateUI or
        // changeSwitch do not start a request; the new state is sent as 1 or 0 with type 2.
        mBinding.sivAddToTop.setSwitchListener { buttonView, isChecked ->
            if (!buttonView.isPressed) {
                return@setSwitchListener
            }
            updateTopOrNotification(if (isChecked) 1 else 0, 2)
        }
        // The value sent is 1 while notifications are open and 0 while muted. The row text and
        // icon change only after the server returns, in updateTopOrNotification.
        mBinding.llNotification.safeClick {
            updateTopOrNotification(if (isOpenNotification) 1 else 0, 0)
        }
        mBinding.toolbar.ivRight.safeClick {
            // The item list is rebuilt on every click from the current local friend status. Clicks
            // are dispatched by comparing the label text with string resources, so these labels
            // must match those in getPopItemList.
            val morePopUp = MoreListPopUp(requireContext())
            morePopUp.bindData(getPopItemList(), itemClickListener = {
                when (it?.item) {
                    toStringValue(R.string.str_add_to_black_list) -> {
                        operateBlackList(true)
                    }

                    toStringValue(R.string.str_remove_from_black_list) -> {
                        operateBlackList(false)
                    }

                    toStringValue(R.string.str_friend_add) -> {
                        operateFriend(true)
                    }

                    toStringValue(R.string.str_remove_friend) -> {
                        operateFriend(false)
                    }
                    toStringValue(R.string.str_report) -> {
                        reportFriend()
                    }

                    toStringValue(R.string.str_remark) -> {
                        remarkUser()
                    }
                }
            })
            // The popup is placed at x = screen width minus 150dp minus 16dp, and y = status bar
            // height plus 44dp, just below the toolbar.
            morePopUp.showPopupWindow(
                getScreenWidth() - getDp(150f) - getDp(16),
                getStatusBarHeight() + AutoSizeUtils.dp2px(requireContext(), 44f)
            )

        }
        mBinding.llMore.safeClick {
            val clearHistoryPopUp = ClearHistoryPopUp(requireContext())
            // The sync option calls clearHistory(false) and the async option calls
            // clearHistory(true); the flag is forwarded unchanged to the view model.
            clearHistoryPopUp.bindListener(sync = {
                clearHistory(false)
            }, async = {
                clearHistory(true)
            })
            clearHistoryPopUp.showPopupWindow(mBinding.llMore)
        }
        mBinding.llSearch.safeClick {
            SearchChatHistoryFragment.toSearchChatHistoryFragment(
                controller = findNavController(),
                true, mToUserId.orEmpty()
            )
        }
        // stvSingle and stvAll call the same two clearHistory variants as the popup options,
        // without showing the popup.
        mBinding.stvSingle.safeClick {
            clearHistory(false)
        }
        mBinding.stvAll.safeClick {
            clearHistory(true)
        }
        // Returning true consumes the long press so no regular click follows it.
        mBinding.tvAccount.setOnLongClickListener {
            getCopy()
            true
        }
    }

    /**
     * Copies the account text shown on screen as plain text. Any exception from the clipboard
     * service is caught and ignored, and in that case no toast appears.
     */
    private fun getCopy() {
        try {
            val cmb: ClipboardManager =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            var content: String? = mBinding.tvAccount.text.toString()
            //获取剪贴板的剪贴数据集
            val clipData: ClipData = ClipData.newPlainText("label_userId", content)
            cmb.setPrimaryClip(clipData)
            showToast("复制到剪切板成功")
        } catch (e: Exception) {
        }
    }

    /**
     * The input dialog starts empty; whatever is confirmed, including an empty string, is passed
     * to setRemark.
     */
    private fun remarkUser() {
        XPopup.Builder(requireContext())
            .asInputConfirm("添加备注", "", "") {
                setRemark(it)
            }
            .show()
    }

    private fun setRemark(content: String) {
        // The local record, title and notifications change only after the server accepts the
        // remark. The lifecycleScope runs on the main thread, which LiveData.setValue requires.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = friendViewModel.addRemark(mToUserId ?: "", content)
            if (result.success) {
                FriendDao.getInstance().resetRemarkName(mUserId, mToUserId, content)
                mBinding.tvUserName.text = content
                CardcastUiUpdateUtil.broadcastUpdateUi(requireContext())
                OtherBroadcast.broadcastRemarkChange(requireContext(), mToUserId, content)
                // Listeners on the "remark" key of LiveDataBus receive the target id and the new
                // remark.
                LiveDataBus.instance.with<EventUser>("remark").setValue(EventUser(mToUserId, content))
            }
            if (result.failure) {
                result.message?.let { showToast(it) }
            }
        }
    }

    private fun reportFriend() {
        // Opens the report page with type 1 for the contact being viewed.
        ReportFragment.toReportPage(
            controller = findNavController(),
            type = 1, userId = mToUserId.orEmpty()
        )
    }

    /**
     * Handles both directions of friendship. Removal is applied locally as soon as the server
     * succeeds. Adding only sends a message and finishes in handleEventBus once the 12289 reply
     * with the same packetId arrives.
     */
    private fun operateFriend(isAdd: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch {
            if (!isAdd) {
                val resource = friendViewModel.removeFriend(mToUserId.orEmpty())
                // A result with neither flag set ends here; on the removal path a failure shows no
                // message either.
                if (!resource.success && !resource.failure) {
                    return@launch
                }
                if (resource.success) {
                    val mine = UserDao.getInstance().getUserByUserId(mUserId)
                    val friend =
                        FriendDao.getInstance().getFriend(mUserId, mToUserId)
                    // Builds a 505 message from the local user and the stored friend record, then
                    // posts it on channel 8194.
                    val newFriendMessage = NewFriendMessage.createWillSendMessage(
                        mine, 505, null, friend
                    )
                    newFriendMessage?.run {
                        ChannelTools.postChannel(
                            8194, this
                        )
                        // Inside run, userId is the message's own userId, not a field of the
                        // fragment.
                        FriendHelper.removeAttentionOrFriend(mUserId, userId)
                    }
                    // Records a last chat message in conversation "10001" naming the local user,
                    // then stores the new-friend message with the friend's name and marks its
                    // state 16.
                    val lastMsg = ChatMessage()
                    lastMsg.content =
                        getString(R.string.has_delete_public_number_place_holder, mine.nickName)
                    lastMsg.timeSend = TimeUtils.sk_time_current_time()
                    FriendDao.getInstance()
                        .updateLastChatMessage(mUserId, "10001", lastMsg)
                    newFriendMessage.content =
                        getString(R.string.has_delete_public_number_place_holder, friend.nickName)
                    NewFriendDao.getInstance().createOrUpdateNewFriend(newFriendMessage)
                    NewFriendDao.getInstance().changeNewFriendState(
                        friend.userId, 16
                    )
                    ListenerManager.getInstance()
                        .notifyNewFriend(mUserId, newFriendMessage, true)
                    // Posts 1 on "friendStatue" with postValue, which delivers it to observers on
                    // the main thread.
                    LiveDataBus.instance.with<Int>("friendStatue").postValue(1)
                }
            } else {
                // Only result types 2 and 4 produce a 508 message; other successful types change
                // nothing locally and show no toast.
                val result = friendViewModel.addFriend(mUserId ?: "", mToUserId ?: "", 6)
                if (!result.success && !result.failure) {
                    return@launch
                }
                if (result.success) {
                    result.data?.let { addResult ->
                        if (addResult.type == 2 || addResult.type == 4) {
                            val content = toStringValue(R.string.added_friend)
                            val mine: User = UserDao.getInstance().getUserByUserId(mUserId)
                            val friend = User()
                            friend.userId = mToUserId
                            val newFriendMessage: NewFriendMessage =
                                MessageHelper.getNewFriendWillMsgBean(mine, friend, content, 508)
                            NewFriendDao.getInstance().createOrUpdateNewFriend(newFriendMessage)
                            newFriendMessage?.let {
                                ChannelTools.postChannel(
                                    8194, it
                                )
                                // Saving the packetId lets handleEventBus recognise the server's
                                // reply to this particular add.
                                mAddPacketId = it.packetId
                            }
                        }
                    }
                }
                if (result.failure) {
                    result.message?.let {
                        showToast(it)
                    }
                }
            }
        }
    }

    /**
     * The server call is made first; on success a blacklist message built from the local user and
     * a copy of the stored friend's id and nickname is posted. The local status change waits for
     * the matching 12289 reply, handled in afterBlackAction.
     */
    private fun operateBlackList(isAdd: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch {
            val resource = friendViewModel.operateBlackByUserId(mToUserId ?: "", isAdd)
            if (!resource.success && !resource.failure) {
                return@launch
            }
            if (resource.success) {
                val mine = UserDao.getInstance().getUserByUserId(mUserId ?: "")
                val data = FriendDao.getInstance().getFriend(mUserId, mToUserId)
                val content = Friend()
                content.userId = data.userId
                content.nickName = data.nickName
                val newFriendMessage =
                    MessageHelper.getOperateBlackListMsgBean(mine, mToUserId ?: "", content, isAdd)
                newFriendMessage?.let {
                    ChannelTools.postChannel(
                        8194, it
                    )
                    mCurrentPacketId = it.packetId
                }
            }
        }
    }

    private fun clearHistory(isSync: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Type 2 and the sync flag are passed to the view model; the result is not read, so
            // nothing on screen changes here.
            friendViewModel.clearMsgHistoryByUserId(mToUserId ?: "", mUserId ?: "", 2, isSync)
        }
    }

    /**
     * Type 0 is the mute row and type 2 the pin switch, as the callers use them. On success only
     * type 0 refreshes the row from the returned offlineNoPushMsg, since the pin switch already
     * shows the user's choice.
     */
    private fun updateTopOrNotification(isOpen: Int, type: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            val result = friendViewModel.updateTopOrNotification(
                mToUserId ?: "",
                mUserId ?: "",
                isOpen,
                type
            )
            if (result.success) {
                result.data?.let {
                    if (type == 0) {
                        isOpenNotification = it.offlineNoPushMsg != 1
                        mBinding.tvNotification.text = if (it.offlineNoPushMsg == 1) toStringValue(
                            R.string.str_open_notification
                        ) else toStringValue(R.string.str_close_notification)
                        mBinding.ivNotification.setImageResource(if (it.offlineNoPushMsg == 1) R.drawable.ic_setting_notification_close else R.drawable.ic_setting_notification)
                    }
                }
            }
            if (result.failure) {
                result.message?.let {
                    showToast(it.orEmpty())
                }
                // On failure the pin switch is flipped back; for type 0 nothing needs reverting
                // because the row had not changed yet.
                changeSwitch(type)
            }
        }
    }

    private fun changeOverTime(overTime: Double) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The expiry is sent as the Double's string form; for example 1.0 becomes "1.0".
            val result = friendViewModel.updateFriendInfo(mToUserId ?: "", "${overTime}")
            if (result.success) {
                result.data?.let {
                }
            }
            if (result.failure) {
                result.message?.let {
                    showToast(it.orEmpty())
                }
            }

            // A result with neither flag set ends here, after any failure message has already been
            // shown.
            if (!result.success && !result.failure) {
                return@launch
            }
            if (result.success) {
                // On success the row text is updated, an expiry tip message is posted on channel
                // 8193 and the local chatRecordTimeOut is stored.
                mBinding.stOverTime.setRightContent(DateFormatUtil.timeStr(overTime))
                val overTimeBean =
                    MessageUtil.generateMessageExpiredAutoDeleteTip(
                        mUserId,
                        UserDao.getInstance().getUserByUserId(mUserId).nickName,
                        mToUserId,
                        overTime
                    )
                ChannelTools.postChannel(8193, overTimeBean)
                showToast("操作成功")
                FriendDao.getInstance().updateChatRecordTimeOut(mToUserId, overTime)
            }
        }
    }

    /**
     * Flips the pin switch back after a failed request; because the change is not made by a press,
     * the switch listener does not send another request. Other types are ignored.
     */
    private fun changeSwitch(type: Int) {
        when (type) {
            2 -> {
                mBinding.sivAddToTop.buttonChecked = !mBinding.sivAddToTop.buttonChecked
            }

        }
    }

    /**
     * Remark always comes first and Report always last. Status 1 or 2 adds Remove friend and Add
     * to blacklist. Status -1 adds Remove from blacklist and Add friend. Any other status adds Add
     * friend and Add to blacklist. With no stored friend record, only Remark and Report are shown.
     */
    private fun getPopItemList(): List<ChatSelectItem> {
        val list = mutableListOf<ChatSelectItem>()
        list.add(
            ChatSelectItem(
                toStringValue(R.string.str_remark),
                R.drawable.ic_popup_remark
            )
        )
        val friend = FriendDao.getInstance().getFriend(mUserId.orEmpty(), mToUserId.orEmpty())
        friend?.let {
            if (it.status == 1 || it.status == 2) {
                list.add(
                    ChatSelectItem(
                        toStringValue(R.string.str_remove_friend),
                        R.drawable.ic_popup_remove_friend
                    )
                )
                list.add(
                    ChatSelectItem(
                        toStringValue(R.string.str_add_to_black_list),
                        R.drawable.ic_popup_add_black
                    )
                )
            } else {
                if (it.status == -1) {
                    list.add(
                        ChatSelectItem(
                            toStringValue(R.string.str_remove_from_black_list),
                            R.drawable.ic_popup_remove_black
                        )
                    )
                    list.add(
                        ChatSelectItem(
                            toStringValue(R.string.str_friend_add),
                            R.drawable.ic_popup_add_friend
                        )
                    )
                } else {
                    list.add(
                        ChatSelectItem(
                            toStringValue(R.string.str_friend_add),
                            R.drawable.ic_popup_add_friend
                        )
                    )
                    list.add(
                        ChatSelectItem(
                            toStringValue(R.string.str_add_to_black_list),
                            R.drawable.ic_popup_add_black
                        )
                    )
                }
            }
        }
        list.add(
            ChatSelectItem(
                toStringValue(R.string.str_report),
                R.drawable.ic_popup_remove_friend
            )
        )
        return list
    }

    /**
     * Returning true makes the base class deliver channel events to handleEventBus.
     */
    override fun isNeedEventBus(): Boolean {
        return true
    }

    override fun handleEventBus(channelCode: Int, data: Any?) {
        super.handleEventBus(channelCode, data)
        when (channelCode) {
            // The two packetId checks are independent, and the isNullOrEmpty guard stops a reply
            // without a packetId from matching a cleared "" id. A matching blacklist reply of type
            // 509 runs the removal path and 507 the add path; other types only show the toast.
            12289 -> {
                (data as NewFriendMessage?)?.let {
                    if (!it.packetId.isNullOrEmpty() && it.packetId == mCurrentPacketId) {
                        showToast("操作成功")
                        mCurrentPacketId = ""
                        when (it.type) {
                            509 -> {
                                afterBlackAction(data = it, false)
                            }

                            507 -> {
                                afterBlackAction(data = it, true)
                            }
                        }
                    }
                    if (!it.packetId.isNullOrEmpty() && it.packetId == mAddPacketId) {
                        val mine = UserDao.getInstance().getUserByUserId(mUserId)
                        mAddPacketId = ""
                        showToast("操作成功")
                        // For a matching add, the new-friend record is promoted with 2 and a last
                        // message is written in "10001". The record's state is set to 22, a
                        // greeting is set as the chat's last message unless the local userType is
                        // 2, and listeners are notified.
                        NewFriendDao.getInstance().ascensionNewFriend(it, 2)

                        val lastMsg = ChatMessage()
                        lastMsg.content = getString(R.string.str_friend_add) + ":" + mine.nickName
                        lastMsg.timeSend = TimeUtils.sk_time_current_time()
                        FriendDao.getInstance().updateLastChatMessage(mUserId, "10001", lastMsg)
                        NewFriendDao.getInstance().changeNewFriendState(mToUserId, 22)
                        if (mine.userType != 2) {
                            FriendDao.getInstance().updateLastChatMessage(mUserId, mToUserId, getString(R.string.be_friendand_chat))
                        }
                        ListenerManager.getInstance().notifyNewFriend(mUserId, it, true)
                    }
                }
            }

            // Any NewFriendMessage on 12290 clears both pending ids, whatever its packetId, so a
            // later success reply for either action is no longer matched.
            12290 -> {
                (data as NewFriendMessage?)?.let {
                    showToast("操作失败")
                    mCurrentPacketId = ""
                    mAddPacketId = ""
                }
            }
        }
    }


    /**
     * Applies a confirmed blacklist change locally. Adding sets status -1. Removing sets status 19
     * when the local user's friends entry has isBeenBlack equal to 1, otherwise 2. Only status 2
     * promotes the new-friend record and runs the add-friend extra step.
     */
    private fun afterBlackAction(data: NewFriendMessage, isAdd: Boolean) {
        val mine = UserDao.getInstance().getUserByUserId(mUserId)
        val friend =
            FriendDao.getInstance().getFriend(mUserId ?: "", mToUserId)

        // With no stored friend record, the status update, extra operations and last messages are
        // skipped, but the new-friend record below is still written.
        friend?.let {
            when (isAdd) {
                true -> {
                    it.status = -1
                }

                false -> {
                    if (mine.friends?.isBeenBlack == 1) {
                        it.status = 19// 移除黑名单，被对方拉黑不是好友

                    } else {
                        it.status = 2
                    }
                    if (it.status != 19) {
                        NewFriendDao.getInstance().ascensionNewFriend(data, 2)
                        FriendHelper.addFriendExtraOperation(data.ownerId, data.userId)
                    }
                    val lastMsg = ChatMessage()
                    lastMsg.content = mine.nickName + getString(R.string.remove_black_list)
                    lastMsg.timeSend = TimeUtils.sk_time_current_time()
                    FriendDao.getInstance().updateLastChatMessage(mUserId, "10001", lastMsg)
                }
            }
            //更新好友状态
            FriendDao.getInstance().updateFriendStatus(mUserId, mToUserId, it.status)
            //拉入/移除黑名单后额外操作
            FriendHelper.addBlacklistExtraOperation(mUserId, mToUserId)

            if (isAdd) {
                val lastMsg = ChatMessage()
                lastMsg.content = getString(R.string.added_black_list) + " " + mine.nickName
                lastMsg.timeSend = TimeUtils.sk_time_current_time()
                FriendDao.getInstance().updateLastChatMessage(mUserId, "10001", lastMsg)
            }
        }

        // The message is always stored, then its state is set to 18 after adding to the blacklist
        // or 27 after removing.
        NewFriendDao.getInstance().createOrUpdateNewFriend(data)
        NewFriendDao.getInstance()
            .changeNewFriendState(
                mToUserId,
                if (isAdd) 18 else 27
            )
    }
}
