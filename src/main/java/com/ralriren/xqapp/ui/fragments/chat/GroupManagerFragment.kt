/*
 * Lets a group manager view and change a chat room's settings. It reads the room and role from
 * navigation arguments, draws them at once, then reloads the room through ChatViewModel and draws
 * it again. Each switch, picker or name dialog goes through updateSetting, which sends one key and
 * value and then either patches the screen and local data directly or reloads the whole room.
 * Buying more capacity runs from getExpansionList to a price popup, then a pay-type dialog, then
 * goBuy, which hands the returned payInfo to the Alipay or WeChat flow. The Alipay result comes
 * back over the "roomExpansion" LiveDataBus channel that initListener observes.
 */
package com.ralriren.xqapp.ui.fragments.chat

import android.os.Bundle
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.lxj.xpopup.XPopup
import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.bean.PayResult
import com.ralriren.xqapp.bean.VipGood
import com.ralriren.xqapp.broadcast.MsgBroadcast
import com.ralriren.xqapp.broadcast.MucgroupUpdateUtil
import com.ralriren.xqapp.databinding.FragmentGroupManagerBinding
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.db.dao.ChatMessageDao
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.db.dao.MsgRoamTaskDao
import com.ralriren.xqapp.db.dao.RoomMemberDao
import com.ralriren.xqapp.db.dao.UserAvatarDao
import com.ralriren.xqapp.dialog.PayChooseDialog
import com.ralriren.xqapp.helper.PictureHelper
import com.ralriren.xqapp.helper.UploadHelper
import com.ralriren.xqapp.im.CoreManager
import com.ralriren.xqapp.im.entity.MucRoom
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.livedatabus.LiveDataWrapper
import com.ralriren.xqapp.sp.UserSp
import com.ralriren.xqapp.utils.ImageUtils
import com.ralriren.xqapp.utils.TimeUtils
import com.ralriren.xqapp.utils.safeClick
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue
import com.ralriren.xqapp.viewmodel.ChatViewModel
import com.ralriren.xqapp.viewmodel.CommonViewModel
import com.ralriren.xqapp.wxapi.OnSuccessAndErrorListener
import com.ralriren.xqapp.wxapi.WechatPayModel
import com.ralriren.xqapp.wxapi.WechatPayTools
import kotlinx.coroutines.launch

/**
 * Screen state lives in mRoom and mRole. expansionList and expansionPosition carry the chosen
 * capacity package from the popup, through the pay dialog, to goBuy.
 */
class GroupManagerFragment: BaseFragment<FragmentGroupManagerBinding>() {

    /**
     * Scoped to the activity, so this fragment shares one ChatViewModel instance with other
     * fragments of the same activity.
     */
    private val chatViewModel by activityViewModels<ChatViewModel>()
    companion object {
        private const val ROOM_KEY = "room"
        private const val ROLE_KEY = "role"
        // Packs the room as a Serializable and the role as an Int under the same keys that
        // operateParams reads back, then navigates along the given action.
        fun toManagerPage(controller: NavController, room: MucRoom, role: Int) {
            val bundle = Bundle()
            bundle.putSerializable(ROOM_KEY, room)
            bundle.putInt(ROLE_KEY, role)
            controller.navigate(R.id.action_groupSettingFragment_to_groupManagerFragment, bundle)
        }
    }

    private var mRoom: MucRoom? = null
    /**
     * Role from the arguments. It defaults to 0, and updateUI shows the manager entry only when it
     * equals 1.
     */
    private var mRole = 0

    override fun getViewBinding() = FragmentGroupManagerBinding.inflate(layoutInflater)

    /**
     * With no arguments, mRoom stays null and mRole stays 0. The mRoom?.let checks in initView and
     * loadData then skip all room work.
     */
    override fun operateParams() {
        super.operateParams()
        arguments?.let {
            it.getSerializable(ROOM_KEY)?.let { room ->
                mRoom = room as MucRoom
            }
            mRole = it.getInt(ROLE_KEY, 0)
        }
    }

    override fun initView() {
        super.initView()
        setStatusBarFull(mBinding.viewStatus, false, false)
        setToolBarStyle(
            toolbar = mBinding.toolbar.toolbar,
            content = toStringValue(R.string.str_group_manager),
            showBack = true,
            bgColor = R.color.transparent,
            showLine = false,
            iconRight = R.drawable.ic_chat_more,
        )
        // Draws the argument copy first, so the switches are already set while loadData fetches
        // the server copy.
        mRoom?.let {
            updateUI(it)
        }

    }

    override fun initData() {
        super.initData()
        loadData()
    }

    private fun loadData() {
        mRoom?.let {
            // The request is bound to the view lifecycle. Only a successful result that carries
            // data replaces mRoom and redraws; a failure leaves the argument copy on screen.
            viewLifecycleOwner.lifecycleScope.launch {
               val resource = chatViewModel.getRoomInfo(it.id)
                if (resource.success){
                    resource.data?.let { room ->
                        mRoom = room
                        updateUI(room)
                    }
                }
            }
        }

    }

    /**
     * talkTime above 0 turns the all-banned switch on. Each other flag counts as on only when it
     * is exactly 1, so 2 or -1 shows as off.
     */
    private fun updateUI(mucRoom: MucRoom) {
        mBinding.stManager.isVisible = mRole == 1
        mBinding.sivAllBaned.setButtonChecked(mucRoom.talkTime > 0)
        mBinding.sivJoinIdentify.setButtonChecked(mucRoom.isNeedVerify == 1)
        mBinding.sivAllowUpload.setButtonChecked(mucRoom.allowUploadFile == 1)
        mBinding.sivAllEdit.setButtonChecked(mucRoom.allowModifyCard == 1)
        mBinding.sivShowLogcat.setButtonChecked(mucRoom.isAttritionNotice == 1)
        mBinding.sivAllowChat.setButtonChecked(mucRoom.allowSendCard == 1)
        mBinding.stMessageExpire.setRightContent(expireTime(mucRoom.chatRecordTimeOut))
        mBinding.stRoomName.setRightContent(mucRoom.name)
        // The avatar comes from the local Friend row in mFriend, not from mucRoom. The first call
        // here runs that lazy lookup.
        ImageUtils.loadGroupAvatar(requireContext(), mFriend, mBinding.ivAvatar)
    }
    /**
     * Matches exact day values, so 0.04 gives the one-hour label and 7.0 gives one week. Both 0.0
     * and -1.0 read as never. Any unlisted value, such as 365.0 or 14.0, falls to the one-year
     * label.
     */
    fun expireTime(outTime: Double): String {
        return when (outTime) {
            0.0, -1.0 -> toStringValue(R.string.never_no)
            0.04 -> toStringValue(R.string.one_hour)
            1.0 -> toStringValue(R.string.one_day)
            7.0 -> toStringValue(R.string.one_week)
            30.0 -> toStringValue(R.string.one_month)
            90.0 -> toStringValue(R.string.one_season)
            else -> toStringValue(R.string.one_year)
        }
    }

    /**
     * Sends one setting for the current room, with an empty id if mRoom is null. A result that is
     * neither success nor failure is ignored, and a failure shows the server message.
     */
    private fun updateSetting(key: String, value: Any) {
        viewLifecycleOwner.lifecycleScope.launch {
            val resource = chatViewModel.updateRoomSetting(mRoom?.id ?: "", key, value)
            if (resource.success || resource.failure){
                if (resource.success){
                    // The record timeout is patched in place. Every other key, roomName included,
                    // ends in a full reload through initData.
                    if (key == "chatRecordTimeOut"){
                        // The cast needs a Double. getOutTime always returns one, and it is the
                        // only source of this key.
                        mBinding.stMessageExpire.setRightContent(expireTime(value as Double))
                        FriendDao.getInstance().updateChatRecordTimeOut(mRoom?.id, value)
                    }else{
                        if (key == "roomName"){
                            // Renames the logged-in user's local Friend row for this room, then
                            // posts the new name on friendNameUpDate so that its observers can
                            // update.
                            FriendDao.getInstance().updateNickName(UserSp.getInstance(requireContext()).getUserId(""), mRoom?.id, value as String)
                            LiveDataBus.getInstance().with("friendNameUpDate").postValue(value)
                            mBinding.stRoomName.setRightContent(value)
                        }
                        initData()
                    }
                }else{
                    resource.message?.showToast()
                }
            }
        }
    }

    /**
     * Index into expansionList of the package picked in the popup. goBuy reads it later, so the
     * list has to stay unchanged between the pick and the order.
     */
    var expansionPosition = 0
    private val viewModel by viewModels<CommonViewModel>()
    val expansionList: MutableList<VipGood> by lazy { mutableListOf() }

    /**
     * Only a non-empty successful result replaces expansionList and opens the popup. An empty or
     * failed response shows nothing.
     */
    internal fun getExpansionList() {
        lifecycleScope.launch {
            val resource = viewModel.getVipGoods(1)
            if (resource.success || resource.failure){
                if (resource.success){
                    if (!resource.data.isNullOrEmpty()){
                        if (expansionList.isNotEmpty()){
                            expansionList.clear()
                        }
                        expansionList.addAll(resource.data!!)
                        showExpansionPop(resource.data!!)
                    }
                }
            }
        }
    }
    private fun showExpansionPop(data: MutableList<VipGood>){
        val list = mutableListOf<String>()
        data.forEach {
            // Each row is the package description followed by its price after a yen sign. Rows
            // follow expansionList order, so the picked index i points straight at the package.
            list.add("${it.describe} (\u00a5${it.aPrice})")
        }
        XPopup.Builder(requireContext())
            .asCenterList("群组扩容", list.toTypedArray()){ i, _ ->
                expansionPosition = i
                showChooseTypeDialog()
            }.show()
    }
    var payChooseDialog : PayChooseDialog ?= null
    /**
     * The dialog is kept in a field so that the roomExpansion observer can dismiss it. The pay
     * type picked in it is passed on to goBuy.
     */
    private fun showChooseTypeDialog() {
        payChooseDialog = PayChooseDialog(requireContext()).showDialog(expansionList[expansionPosition].aPrice){
            goBuy(it)
        }
    }
    private fun goBuy(payType: Int) {
        val good = expansionList[expansionPosition]
        lifecycleScope.launch {
            // Orders the picked package for the current room. payType 1 takes the Alipay path and
            // any other value takes the WeChat path. Both receive payInfo from the response, or an
            // empty string when it is absent.
            val resource = viewModel.vipBuy(good.aPrice, good.goodsNum, mRoom?.id ?: "",  1,  1, good.id, payType, 1)
            if (!resource.success && !resource.failure)return@launch

            if (resource.success){
                val payInfo = resource.data?.payInfo ?: ""
                if (payType == 1){
                    goPay(payInfo)
                }else{
                    goPayWechat(payInfo)
                }
            }else{
                resource.message?.showToast()
            }
        }
    }

    private fun goPayWechat(s: String) {
        LogUtils.d("微信支付统一下单--->$s")
        // payInfo is parsed only to read appid, and the raw string is passed on as well. The
        // outcome is only logged here; unlike goPay, nothing is posted to roomExpansion.
        val model = GsonUtils.fromJson(s, WechatPayModel::class.java)
        WechatPayTools.doWXPay(requireContext(), model.appid, s, object: OnSuccessAndErrorListener{
            override fun onSuccess(s: String?) {
                LogUtils.d("微信支付成功--->$s")
            }

            override fun onError(s: String?) {
                LogUtils.d("微信支付失败--->$s")
            }

        })
    }


    private fun goPay(payInfo: String) {
        // payV2 runs on a plain new Thread rather than the main thread. Its outcome reaches the UI
        // only through the roomExpansion channel.
        val payRunnable = Runnable {
            val alipay = PayTask(requireActivity())
            val result = alipay.payV2(payInfo, true)
            LogUtils.d(result.toString())
            val payResult = PayResult(result)
            val status = payResult.resultStatus
            // Status "9000" posts an empty string, which the observer in initListener reads as
            // success. Any other status posts the result text, which the observer shows as a
            // toast.
            if (status == "9000") {
                LiveDataBus.getInstance().with("roomExpansion").postValue("")
            } else {
                LiveDataBus.getInstance().with("roomExpansion").postValue(payResult.result)
            }

        }

        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Every switch handler below returns early unless its button is pressed. This stops the
     * setButtonChecked calls in updateUI from sending the same values back to the server.
     */
    override fun initListener() {
        super.initListener()
        mBinding.stManager.safeClick {
            mRoom?.let {
                ManagerListFragment.toManagerListPage(findNavController(), it, mRole)
            }
        }
        mBinding.stRoomExpansion.safeClick {
            getExpansionList()
        }
        mBinding.stRoomAvatar.safeClick {
           if (mRoom != null){
               showPhotoChoose()
           }
        }
        mBinding.stBannedList.safeClick {
            mRoom?.let {
                BanedListFragment.toManagerListPage(findNavController(), it)
            }
        }
        mBinding.stMessageExpire.safeClick {
            showChooseExpireTime()
        }
        mBinding.sivAllBaned.setSwitchListener { buttonView, isChecked ->
            if (!buttonView.isPressed){return@setSwitchListener}
            // Turning the switch on adds 3600 * 24 * 15 = 1,296,000 to the current time value and
            // sends the sum as a string. Turning it off sends "0", and updateUI reads any talkTime
            // above 0 as on.
            val time = if (isChecked) {
                (TimeUtils.sk_time_current_time() + 3600 * 24 * 15).toString()
            } else {
                "0"
            }
            updateSetting("talkTime", time)
        }
        mBinding.sivAllowUpload.setSwitchListener { buttonView, isChecked ->
            if (!buttonView.isPressed){return@setSwitchListener}
            updateSetting("allowUploadFile", if (isChecked) 1 else 0)
        }
        mBinding.sivAllowChat.setSwitchListener { buttonView, isChecked ->
            if (!buttonView.isPressed){return@setSwitchListener}
            updateSetting("allowSendCard", if (isChecked) 1 else 0)
        }
        mBinding.sivJoinIdentify.setSwitchListener { buttonView, isChecked ->
            if (!buttonView.isPressed){return@setSwitchListener}
            updateSetting("isNeedVerify", if (isChecked) 1 else 0)
        }
        mBinding.sivAllEdit.setSwitchListener { buttonView, isChecked ->
            if (!buttonView.isPressed){return@setSwitchListener}
            updateSetting("allowModifyCard", if (isChecked) 1 else 0)
        }
        mBinding.sivShowLogcat.setSwitchListener { buttonView, isChecked ->
            if (!buttonView.isPressed){return@setSwitchListener}
            updateSetting("isAttritionNotice", if (isChecked) 1 else 0)
        }
        mBinding.btnQuite.safeClick {
            // With no room loaded, this sends an empty id.
            deleteRoom(mRoom?.id ?: "")
        }
        mBinding.stRoomName.safeClick {
            showUpdateRoomName()
        }
        // Observed with the fragment, not the view, as owner. A null or empty value closes the pay
        // dialog after a success toast; any other text is shown as a toast.
        expansionObserver.observe(this){
            if (it.isNullOrEmpty()) {
                "操作成功".showToast()
                payChooseDialog?.dismiss()
            }else{
                it.showToast()
            }
        }
    }
    /**
     * Same channel that goPay posts to. The lazy delegate looks it up once.
     */
    val expansionObserver: LiveDataWrapper<String> by lazy {
        LiveDataBus.getInstance().with("roomExpansion")
    }

    internal fun showUpdateRoomName() {
        XPopup.Builder(requireContext())
            .asInputConfirm("修改群名", "", "", "请输入群组名称"){
                // Rejects an empty name and any name longer than 32 characters before roomName is
                // sent. For example, 33 characters get only a toast.
                if (it.isNullOrEmpty()){
                    "群组名称输入有误".showToast()
                }else if (it.length > 32){
                    "群组名称不能超过32个字符".showToast()
                }else{
                    updateSetting("roomName", it)
                }
            }.show()

    }

    internal fun showChooseExpireTime(){
        val labels = arrayOf(
            toStringValue(R.string.never_no),
            toStringValue(R.string.one_hour),
            toStringValue(R.string.one_day),
            toStringValue(R.string.one_week),
            toStringValue(R.string.one_month),
            toStringValue(R.string.one_season),
            toStringValue(R.string.one_year)
        )
        // The callback receives the label text, not its index, and getOutTime turns it back into
        // days. For example, picking one week sends 7.0.
        XPopup.Builder(requireContext())
            .asCenterList("", labels){ _, text ->
                updateSetting("chatRecordTimeOut", getOutTime(text))
            }.show()
    }

    /**
     * Maps the picked label back to days. It must stay in step with expireTime and the labels array.
     * "never" sends -1.0, and any label not matched sends 365.0.
     */
    private fun getOutTime(text: String): Double {
        return when(text){
            toStringValue(R.string.never_no)-> -1.0
            toStringValue(R.string.one_hour)-> 0.04
            toStringValue(R.string.one_day)-> 1.0
            toStringValue(R.string.one_week)-> 7.0
            toStringValue(R.string.one_month)-> 30.0
            toStringValue(R.string.one_season)-> 90.0
            else-> 365.0
        }
    }


    /**
     * On success, local data is removed first. The back stack is then popped up to and including
     * chatFragment, so the user lands on whatever lies below the chat.
     */
    internal fun deleteRoom(roomId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val resource = chatViewModel.deleteRoom(roomId)
            if (resource.success || resource.failure){
                if (resource.success){
                    deleteFriend()
                    findNavController().popBackStack(R.id.chatFragment, true)
                }else{
                    resource.message?.showToast()
                }
            }
        }
    }
    /**
     * Every delete here is keyed by mRoom.userId. The steps clear the Friend row, the message
     * table, the member table and the roam tasks, send the UI broadcasts, and only then leave the
     * group chat.
     */
    private fun deleteFriend() {
        val loginUserId = UserSp.getInstance(requireContext()).getUserId("")

        FriendDao.getInstance().deleteFriend(loginUserId, mRoom!!.userId)
        ChatMessageDao.getInstance().deleteMessageTable(loginUserId, mRoom!!.userId)
        RoomMemberDao.getInstance().deleteRoomMemberTable(mRoom!!.userId)
        MsgRoamTaskDao.getInstance().deleteFriendMsgRoamTaskList(loginUserId, mRoom!!.userId)
        // Update UI
        MsgBroadcast.broadcastMsgNumReset(requireContext())
        MsgBroadcast.broadcastMsgUiUpdate(requireContext())
        MucgroupUpdateUtil.broadcastUpdateUi(requireContext())

        // Leave group chat
        CoreManager.getInstance(requireContext()).exitMucChat(mRoom!!.userId)
    }

    /**
     * The lookup runs once, on first use, with whatever mRoom holds at that moment; a later change
     * to mRoom does not refresh it. It serves both avatar loading and the avatar update time.
     */
    val mFriend: Friend by lazy {
        FriendDao.getInstance().getMucFriendByRoomId(UserSp.getInstance(requireContext()).getUserId(""), mRoom?.id ?: "")
    }

    /**
     * Position 0 opens the camera and position 1 opens the gallery. Both ask for a crop, then
     * upload the result.
     */
    internal fun showPhotoChoose() {
        XPopup.Builder(requireContext())
            .asBottomList("", arrayOf("拍摄", "相册"), intArrayOf()) { position, _ ->
                when (position) {
                    0 -> showChooseCamara()
                    1 -> showChooseThumb()
                }
            }.show()
    }
    private fun showChooseCamara() {
        PictureHelper.openCamera(
            this,
            isCrop = true,
            onResult = {
                if (it.isNotEmpty()) {
                    LogUtils.d("准备上传头像" + it[0].realPath)
                    val toUserId = mRoom?.jid ?: ""
                    val shareFile = it[0].cutPath
                    // Uploads the cropped file from cutPath with media type 3 to the room's jid,
                    // while realPath is only logged. On success it records an update time for
                    // mFriend and calls refreshAvatar. Cancelling shows the failure toast.
                    UploadHelper.uploadFile2(
                        viewLifecycleOwner,
                        toUserId,
                        3,
                        shareFile,
                        true,
                        onFailed = { "上传失败".showToast() },
                        onSuccess = { url ->
                            "上传成功".showToast()
                            LogUtils.d("tt==>${UserAvatarDao.getInstance().saveUpdateTime(mFriend.userId)}")
                            refreshAvatar()
                        }
                    )
                }
            },
            onCancel = {
                "上传失败".showToast()
            })
    }
    private fun showChooseThumb() {
        // Same media type 3 as the camera path.
        val mediaType = 3
        PictureHelper.openThumb(
            this,
            true,
            onResult = {
                if (it.isNotEmpty()) {
                    // The cropped file in cutPath is uploaded, as on the camera path.
                    val shareFile = it[0].cutPath
                    LogUtils.d("准备上传头像" + it[0].realPath + "  " + it[0].cutPath)
                    val toUserId = mRoom?.jid ?: ""
                    UploadHelper.uploadFile2(
                        viewLifecycleOwner,
                        toUserId,
                        mediaType,
                        shareFile,
                        true,
                        onFailed = { "上传失败".showToast() },
                        onSuccess = { url ->
                            "上传成功".showToast()
                            LogUtils.d("tt==>${UserAvatarDao.getInstance().saveUpdateTime(mFriend.userId)}===>url:${url}")
                            refreshAvatar()
                        }
                    )
                }
            },
            onCancel = {
                "上传失败".showToast()
            }
        )
    }



    /**
     * Sends uploadImg "1" after an upload. On success the avatar is reloaded from mFriend; on
     * failure the server message is shown.
     */
    internal fun refreshAvatar(){
        viewLifecycleOwner.lifecycleScope.launch {
            val resource = chatViewModel.updateRoomSetting(mRoom?.id ?: "", "uploadImg", "1")
            if (resource.success || resource.failure){
                if (resource.success){
                    ImageUtils.loadGroupAvatar(requireContext(), mFriend, mBinding.ivAvatar)
                }
                if (resource.failure){
                    resource.message?.showToast()
                }
            }
        }
    }
}
