/*
 * Shows the profile of the user whose id arrives in the "user_id" argument, filled from the server
 * and from the locally stored friend row, and lets the viewer message, remark, delete or add that
 * user. Friendship state travels through the "userIsFriend" LiveDataBus channel: initData,
 * isFriend and handleEventBus post a Boolean, and the observer registered in initListener switches
 * the layout between friend and non-friend. Each action first calls FriendViewModel, then updates
 * FriendDao or NewFriendDao and posts a NewFriendMessage on channel 8194. A sent friend request
 * keeps its packet id in mAddPacketId, so handleEventBus reacts only to the reply for that
 * request.
 */
package com.ralriren.xqapp.ui.fragments.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.blankj.utilcode.util.LogUtils
import com.lxj.xpopup.XPopup
import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.bean.AddAttentionResult
import com.ralriren.xqapp.broadcast.CardcastUiUpdateUtil
import com.ralriren.xqapp.broadcast.OtherBroadcast
import com.ralriren.xqapp.cache.UserCache
import com.ralriren.xqapp.databinding.FragmentUserInfoBinding
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.db.bean.User
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.db.dao.NewFriendDao
import com.ralriren.xqapp.db.dao.UserAvatarDao
import com.ralriren.xqapp.db.dao.UserDao
import com.ralriren.xqapp.enums.ImageLoadType
import com.ralriren.xqapp.event.ChannelTools
import com.ralriren.xqapp.helper.FriendHelper
import com.ralriren.xqapp.helper.MessageHelper
import com.ralriren.xqapp.im.ListenerManager
import com.ralriren.xqapp.im.entity.ChatMessage
import com.ralriren.xqapp.im.entity.NewFriendMessage
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.utils.TimeUtils
import com.ralriren.xqapp.utils.loadAvatar
import com.ralriren.xqapp.utils.safeClick
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue
import com.ralriren.xqapp.utils.toStringValueFormat
import com.ralriren.xqapp.viewmodel.CommonViewModel
import com.ralriren.xqapp.viewmodel.FriendViewModel
import com.ralriren.xqapp.viewmodel.IMViewModel
import com.ralriren.xqapp.widget.popup.MoreUserInfoPopUp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserInfoFragment : BaseFragment<FragmentUserInfoBinding>() {

    /**
     * Activity-scoped, so the chat screen reached from the send-message button sees the same
     * instance, along with the current chat id and friend set on it here.
     */
    private val imViewModel: IMViewModel by activityViewModels()
    /**
     * Fragment-scoped; used for the profile request and for the activation-code request.
     */
    private val viewModel: CommonViewModel by viewModels()
    /**
     * Missing arguments or a missing key give an empty string. Lazy, so it is read on first use
     * rather than at construction.
     */
    private val infoUserId by lazy { arguments?.getString("user_id", "") ?: "" }
    private var mAddPacketId = ""
    /**
     * Lazy because requireContext throws before the fragment is attached; the first access is in
     * initData or in a listener.
     */
    private val loginUid by lazy {
        UserCache.getUserId(requireContext())
    }
    /**
     * Any postValue here runs the observer registered in initListener on the main thread, which
     * flips the friend or non-friend views.
     */
    val isFriendObserver by lazy { LiveDataBus.getInstance().with<Boolean>("userIsFriend") }
    private val friendViewModel by activityViewModels<FriendViewModel>()
    /**
     * Local friend row for the pair (loginUid, infoUserId), or null when none exists. The code
     * treats only status == 2 as an established friend; a row with another status still unlocks
     * the more menu and QR page.
     */
    private var mFriend: Friend? = null;

    override fun getViewBinding(): FragmentUserInfoBinding {
        return FragmentUserInfoBinding.inflate(layoutInflater)
    }

    override fun initView() {
        super.initView()
        setStatusBarFull(mBinding.viewStatus)

        setToolBarStyle(
            mBinding.toolbar.root,
            null,
            false,
            null,
            false,
            R.color.transparent,
        )

        // The same three fixed ids are checked again in the isFriendObserver callback, so the
        // share bar is never re-shown for them.
        if (infoUserId == "10000" || infoUserId == "1400" || infoUserId == "100005") {
            mBinding.llMore.visibility = GONE
            mBinding.rlShare.visibility = GONE
        } else {
            mBinding.llMore.visibility = VISIBLE
            mBinding.rlShare.visibility = VISIBLE
        }

    }

    /**
     * Re-reads the row synchronously, so the send-message click decides on current data. postValue
     * delivers later, so the observer runs after this method returns.
     */
    fun isFriend() {
        mFriend = FriendDao.getInstance().getFriend(loginUid, infoUserId)
        isFriendObserver.postValue(mFriend != null && mFriend?.status == 2)
    }

    override fun initData() {
        super.initData()
        // The database read and the network call run on the IO dispatcher; view updates for a
        // successful result are wrapped in withContext(Dispatchers.Main).
        lifecycleScope.launch(Dispatchers.IO) {
            LogUtils.d("infoUserId==>$infoUserId  $loginUid")
            // Read before the request so the title can prefer the local showName over the server
            // nickname.
            mFriend = FriendDao.getInstance().getFriend(loginUid, infoUserId)
            LogUtils.d("mFriend==>$mFriend")

            val res = viewModel.getUserInfo(UserCache.getUserAccessToken(requireContext()), infoUserId)
            if (res.success) {
                res.data?.let { user ->
                    withContext(Dispatchers.Main) {
                        // The three fixed ids get fixed titles whatever the server returns.
                        mBinding.tvUserName.text = when (infoUserId) {
                            "100005" -> {
                                "Mi团队"
                            }
                            "10000" -> {
                                "系统消息"
                            }
                            "1400" -> {
                                "文件助手"
                            }
                            else -> {
                                // Your own profile shows the server nickname. Any other profile
                                // shows the local friend's showName, or the server nickname when
                                // there is no local friend row.
                                if (loginUid == infoUserId) {
                                    user.nickName
                                } else mFriend?.showName ?: user.nickName
                            }
                        }
                        // The sex icon goes in the right-hand slot of the title. Only sex == 1
                        // gives the male icon; any other value, including 0, gives the female one.
                        mBinding.tvUserName.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(
                                requireContext(),
                                if (user.sex == 1) R.drawable.ic_male else R.drawable.ic_female
                            ),
                            null
                        )
                        mBinding.tvNickName.text = toStringValueFormat(R.string.str_nickname_format, user.nickName)
                        mBinding.tvUserLink.text = user.account

                        UserAvatarDao.getInstance().saveUpdateTime(user.userId)

                        mBinding.ivAvatar.loadAvatar(
                            requireContext(),
                            user.userId,
                            ImageLoadType.NET_WORK
                        )

                        // Example: local showName "A", server nickname "B": only nickName is set
                        // to "B" and the row is saved. showName itself is not changed here, so the
                        // title keeps "A".
                        if (mFriend?.showName != user.nickName) {
                            mFriend?.nickName = user.nickName
                            FriendDao.getInstance().createOrUpdateFriend(mFriend)
                        }
                    }
                }
            }
            // Checked separately from success. The value posted below still arrives on failure,
            // and a false value makes the observer show the add button; this hide is queued to run
            // 500 ms later.
            if (res.failure) {
                showToast("信息获取失败")
                mBinding.btnAddFriend.postDelayed({
                    mBinding.btnAddFriend.visibility = GONE
                }, 500)
            }
            // Posted on success and failure alike. Example: a row with status 1 posts false, which
            // hides the centre panel and shows the add button.
            isFriendObserver.postValue(mFriend != null && mFriend?.status == 2)
        }
    }

    /**
     * Replaces mFriend and refills the title, nickname, link and avatar from it. A null friend
     * clears mFriend but leaves the views untouched. The link shows "id" plus the user id, not the
     * account that initData writes there.
     */
    private fun updateUI(friend: Friend?) {
        mFriend = friend
        if (mFriend != null) {
            mBinding.tvUserName.text = mFriend?.showName
            mBinding.tvNickName.text = toStringValueFormat(R.string.str_nickname_format, mFriend?.nickName)
            mBinding.tvUserLink.text = "id" + mFriend?.userId

            mBinding.ivAvatar.loadAvatar(
                requireContext(),
                mFriend?.userId,
                ImageLoadType.NET_WORK
            )
        }
    }

    override fun initListener() {
        super.initListener()
        mBinding.llSendMsg.safeClick {
            // Refreshes mFriend from the database before the status check below.
            isFriend()
            if (mFriend != null && mFriend?.status == 2) {
                // Order used: leave the current chat, set the chat id and friend on the shared
                // view model, then navigate with the friend serialized under "friend". A null
                // userId gives an empty chat id.
                imViewModel.leaveChatPage()
                imViewModel.mCurrentChatId = mFriend?.userId ?: ""
                mFriend?.apply {
                    imViewModel.setChatFriend(this)
                }
                findNavController().navigate(R.id.action_to_chat, Bundle().apply {
                    putSerializable("friend", mFriend)
                })
            } else {
                showToast("请加好友")
            }
        }
        // Unlike sending a message, this only needs a local row to exist, whatever its status.
        mBinding.llMore.safeClick {
            if (mFriend != null) {
                requireContext().let { context ->
                    MoreUserInfoPopUp(context).apply {
                        bindListener(action = {
                            // 显示输入框
                            remarkUser()
                        }, del = {
                            // 删除好友
                            deleteFriend()
                        })
                        showPopupWindow(it)
                    }
                }
            } else {
                showToast("请加好友")
            }
        }
        // 二维码界面
        mBinding.ivShareLink.safeClick {
            // Null userId or showName are passed on as empty strings.
            if (mFriend != null) {
                findNavController().let {
                    QRCodeFragment.toQRCodePage(
                        it,
                        false,
                        mFriend?.userId ?: "",
                        mFriend?.showName ?: ""
                    )
                }
            } else {
                showToast("请加好友")
            }
        }

        mBinding.btnAddFriend.setOnClickListener {
            // Sends the request from the logged-in user to the profile user. The reply is matched
            // later in handleEventBus.
            addFriend(loginUid, infoUserId)
        }
        // true shows the share bar (except for the fixed ids) and the centre panel, and hides the
        // add button; false does the opposite.
        isFriendObserver.observe(this) {
            LogUtils.d("isFriendObserver==>${it}")
            if (infoUserId != "10000" && infoUserId != "1400" && infoUserId != "100005") {
                // 是好友显示分享栏
                mBinding.rlShare.visibility = if (it) VISIBLE else GONE
            }
            // 是否是好友
            mBinding.llCenter.visibility = if (it) VISIBLE else GONE

            // 如果不是好友显示添加好友按钮
            mBinding.btnAddFriend.visibility = if (it) GONE else VISIBLE
        }

        // Copies whatever tvUserLink currently shows: the account from initData, or "id" plus the
        // user id after updateUI. Any exception is swallowed without a message, and returning true
        // consumes the long press.
        mBinding.rlShare.setOnLongClickListener {
            try {
                // 获取剪贴板管理器
                val clipboard =
                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 创建普通字符型ClipData
                val mClipData =
                    ClipData.newPlainText("label_userId", mBinding.tvUserLink.text.toString())
                // 将ClipData内容放到系统剪贴板里。
                clipboard.setPrimaryClip(mClipData)
                showToast("复制到剪切板成功")
            } catch (e: Exception) {

            }

            return@setOnLongClickListener true
        }

    }


    /**
     * Confirming the input popup passes the typed text to commitCode.
     */
    private fun showInputCode() {
        XPopup.Builder(requireContext())
            .asInputConfirm("输入激活码", "", "", "请输入激活码") {
                commitCode(it)
            }.show()
    }

    /**
     * A successful code sends the friend request through addFriend; a failure shows the server
     * message when there is one.
     */
    private fun commitCode(content: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val res = viewModel.setRegisterCode(content)
            if (res.success || res.failure) {
                if (res.success) {
                    // 发起好友申请
                    addFriend(loginUid, infoUserId)
                }
                if (res.failure) {
                    res.message?.apply {
                        showToast(this)
                    }
                }
            }
        }
    }

    /**
     * Reached only from the more popup, which opens only when mFriend is non-null.
     */
    private fun remarkUser() {
        XPopup.Builder(requireContext())
            .asInputConfirm("添加备注", "", "") {
                setRemark(it)
            }.show()
    }

    /**
     * The server is updated first. Only on success are the in-memory row, the stored remark and
     * the title changed, and both broadcasts sent so other screens can refresh.
     */
    private fun setRemark(content: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val res = friendViewModel.addRemark(mFriend?.userId ?: "", content)
            if (res.success) {
                mFriend?.remarkName = content
                FriendDao.getInstance().resetRemarkName(
                    loginUid, infoUserId,
                    content
                )

                mBinding.tvUserName.text = content

                CardcastUiUpdateUtil.broadcastUpdateUi(requireContext())

                OtherBroadcast.broadcastRemarkChange(
                    requireContext(), mFriend?.userId, content
                )
            }
            if (res.failure) {
                res.message?.apply {
                    showToast(this)
                }
            }
        }
    }

    /**
     * Deletion is operateFriend with isAdd false.
     */
    private fun deleteFriend() {
        operateFriend(false)
    }

    /**
     * With isAdd false, removes the friend. With true, runs an add request like addFriend, but
     * handles only result types 2 and 4, leaves the bean state unset and does not record
     * mAddPacketId.
     */
    private fun operateFriend(isAdd: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch {
            if (!isAdd) {
                // Local cleanup runs only after server success; a failed removal shows nothing.
                val res = friendViewModel.removeFriend(infoUserId)
                if (res.success) {
                    val loginUser = UserDao.getInstance().getUserByUserId(loginUid)
                    // The friend row is read before removeAttentionOrFriend runs, and its data
                    // feeds the outgoing message.
                    val friend = FriendDao.getInstance().getFriend(
                        loginUid, infoUserId
                    )
                    // 通知对方
                    val bean = NewFriendMessage.createWillSendMessage(
                        loginUser,
                        505,
                        null,
                        friend
                    )

                    // 发送消息包
                    bean?.apply {
                        ChannelTools.postChannel(8194, this)
                    }

                    FriendHelper.removeAttentionOrFriend(loginUid, bean.userId)
                    // 更新本地会话的最后一条消息
                    val chatMessage = ChatMessage()
                    chatMessage.content = getString(
                        R.string.has_delete_public_number_place_holder,
                        loginUser.nickName
                    )
                    chatMessage.timeSend = TimeUtils.sk_time_current_time()
                    FriendDao.getInstance().updateLastChatMessage(
                        loginUid,
                        "10001",
                        chatMessage
                    )

                    // The same string resource is reused for the stored bean, this time with the
                    // removed friend's nickname. The bean is saved, and that friend's new-friend
                    // state is set to 16.
                    bean.content = getString(
                        R.string.has_delete_public_number_place_holder,
                        friend.nickName
                    )
                    NewFriendDao.getInstance().createOrUpdateNewFriend(bean)
                    NewFriendDao.getInstance()
                        .changeNewFriendState(friend.userId, 16)

                    ListenerManager.getInstance().notifyNewFriend(loginUid, bean, true)
                    // After listeners are told, the profile closes because the friendship no
                    // longer exists.
                    findNavController().popBackStack()
                }
            } else {
                val res = friendViewModel.addFriend(loginUid, infoUserId, 6)
                if (res.success || res.failure) {
                    if (res.success) {
                        val addAttentionResult: AddAttentionResult? = res.data
                        if (addAttentionResult != null) {
                            when (addAttentionResult.type) {
                                2, 4 -> {
                                    val content: String = toStringValue(R.string.added_friend)
                                    val loginUser = UserDao.getInstance().getUserByUserId(loginUid)
                                    val user = User()
                                    user.userId = infoUserId
                                    val bean = MessageHelper.getNewFriendWillMsgBean(
                                        loginUser, user, content,
                                        508
                                    )
                                    NewFriendDao.getInstance().createOrUpdateNewFriend(bean)
                                    if (bean != null) {
                                        ChannelTools.postChannel(8194, bean)
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                    if (res.failure) {
                        res.message?.apply {
                            showToast(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Result types 2 and 4 send a 508 message with state 22; types 1 and 3 send a greeting as a
     * 500 message with state 10. Other types or null data do nothing. Either sent bean is saved,
     * posted on 8194, and its packetId stored for handleEventBus.
     */
    private fun addFriend(mUserId: String?, mToUserId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            // A null sender id is sent as an empty string.
            val res = friendViewModel.addFriend(
                mUserId ?: "",
                mToUserId,
                6
            )
            if (res.success) {
                val addAttentionResult: AddAttentionResult? = res.data
                if (addAttentionResult != null) {
                    when (addAttentionResult.type) {
                        2, 4 -> {
                            val content: String =
                                toStringValue(R.string.added_friend)
                            val loginUser: User =
                                UserDao.getInstance().getUserByUserId(mUserId)
                            val user = User()
                            user.userId = mToUserId
                            val bean = MessageHelper.getNewFriendWillMsgBean(
                                loginUser, user, content,
                                508
                            )
                            bean.state = 22
                            NewFriendDao.getInstance().createOrUpdateNewFriend(bean)
                            if (bean != null) {
                                ChannelTools.postChannel(8194, bean)
                                // Pending id that a later 12289 or 12290 event must match.
                                mAddPacketId = bean.packetId

                            }
                            showToast("添加了好友")
                        }
                        1, 3 -> {
                            val content: String = toStringValue(R.string.hello)
                            val loginUser: User =
                                UserDao.getInstance().getUserByUserId(mUserId)
                            val user = User()
                            user.userId = mToUserId
                            val bean = MessageHelper.getNewFriendWillMsgBean(
                                loginUser, user, content,
                                500
                            )
                            bean.state = 10
                            NewFriendDao.getInstance().createOrUpdateNewFriend(bean)
                            if (bean != null) {
                                ChannelTools.postChannel(8194, bean)
                                // Overwrites any earlier pending id, so only the reply to the
                                // newest request is handled.
                                mAddPacketId = bean.packetId
                            }
                            showToast("已发送好友申请")
                        }
                        else -> {}
                    }
                }
            } else if (res.failure) {
                res.message?.apply {
                    showToast(this)
                }
            }
        }
    }

    /**
     * 12289 handles a success reply and 12290 a failure reply. Either one is ignored unless its
     * packetId is non-empty and equals mAddPacketId. Example: pending "p1" and reply "p2" returns
     * at once. An empty mAddPacketId matches no non-empty packetId.
     */
    override fun handleEventBus(channelCode: Int, data: Any?) {
        super.handleEventBus(channelCode, data)
        when (channelCode) {
            12289 -> {
                data ?: return
                // A non-null payload of another type throws ClassCastException here.
                val bean: NewFriendMessage = data as NewFriendMessage
                if (bean.packetId.isNullOrEmpty() || bean.packetId != mAddPacketId) {
                    return
                }

                val loginUser: User =
                    UserDao.getInstance().getUserByUserId(loginUid)
                // Cleared before any update, so a repeated success reply for the same packet
                // returns at the check above.
                mAddPacketId = ""

                showToast("操作成功")

                // 更新发出去的好友申请状态
                NewFriendDao.getInstance().ascensionNewFriend(bean, 2)

                // The conversation stored under "10001" records the friend-added text with the
                // login user's nickname, timed now.
                val chatMessage = ChatMessage()
                chatMessage.content = getString(R.string.str_friend_add) + ":" + loginUser.nickName
                chatMessage.timeSend = TimeUtils.sk_time_current_time()
                FriendDao.getInstance()
                    .updateLastChatMessage(loginUid, "10001", chatMessage)

                // Same state value that addFriend gives type 2 or 4 beans.
                NewFriendDao.getInstance()
                    .changeNewFriendState(infoUserId, 22)
                // When the login user's userType is not 2, the chat with the profile user gets a
                // starter last message.
                if (loginUser.userType != 2) {
                    FriendDao.getInstance().updateLastChatMessage(
                        loginUid, infoUserId,
                        getString(R.string.be_friendand_chat)
                    )
                }

                ListenerManager.getInstance().notifyNewFriend(loginUid, bean, true)
                // Switches the UI to the friend layout without reloading the profile.
                isFriendObserver.postValue(true)
            }
            12290 -> {
                // A null payload, or a failure for another packet, returns without a toast. A
                // failure clears the pending id, so a later reply for that packet is ignored.
                val failed = data as NewFriendMessage? ?: return
                if (failed.packetId.isNullOrEmpty() || failed.packetId != mAddPacketId) return
                showToast("操作失败")
                mAddPacketId = ""
            }
        }
    }

}
