/*
 * Shows the logged-in user's incoming friend requests and lets the user accept them. When the view
 * is set up, it marks the related messages as read in local storage, posts an unread count of zero
 * after a short delay, and attaches an empty adapter. initData then reads the stored requests on
 * an IO coroutine and submits them on the main thread. Tapping a row's action button asks the
 * server to accept through FriendViewModel. Once that call reports success or failure, the
 * acceptance is applied locally, broadcast, and the list is reloaded.
 */
package com.ralriren.xqapp.ui.fragments.contact

import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.util.addOnDebouncedChildClick
import com.lxj.xpopup.XPopup
import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.cache.UserCache
import com.ralriren.xqapp.databinding.FragmentNewFriendBinding
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.db.dao.NewFriendDao
import com.ralriren.xqapp.db.dao.UserDao
import com.ralriren.xqapp.event.ChannelTools
import com.ralriren.xqapp.helper.FriendHelper
import com.ralriren.xqapp.im.ListenerManager
import com.ralriren.xqapp.im.entity.NewFriendMessage
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.utils.clickEnable
import com.ralriren.xqapp.utils.setTriggerDelay
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue
import com.ralriren.xqapp.viewmodel.CommonViewModel
import com.ralriren.xqapp.viewmodel.FriendViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewFriendFragment : BaseFragment<FragmentNewFriendBinding>() {

    /**
     * Lazy, so the first read needs an attached context; initView is the first place it is read.
     */
    private val mLoginUserId: String by lazy {
        UserCache.getUserId(requireContext())
    }

    /**
     * Scoped to the activity, so other fragments of the same activity share this instance, while
     * viewModel below belongs to this fragment only.
     */
    private val friendViewModel: FriendViewModel by activityViewModels()

    private val viewModel: CommonViewModel by viewModels()

    /**
     * Assigned in initView and used in initListener, so initListener must not run before initView
     * or this access throws.
     */
    private lateinit var mAdapter: NewFriendAdapter

    override fun getViewBinding(): FragmentNewFriendBinding {
        return FragmentNewFriendBinding.inflate(layoutInflater)
    }

    override fun initView() {
        super.initView()
        setStatusBarFull(mBinding.viewStatus)
        val toolbar = mBinding.toolbar
        setToolBarStyle(toolbar.toolbar, toStringValue(R.string.str_new_friend), bgColor = R.color.transparent)

        //把此账号下的我的好友的系统消息设置为已读
        FriendDao.getInstance().markUserMessageRead(mLoginUserId, "10001")
        NewFriendDao.getInstance().markNewFriendRead(mLoginUserId)
        NewFriendDao.getInstance().resetAllNewFriendUnRead(mLoginUserId)
        // Observers of "updateUnreadNew" receive 0 about 500 ms later, after the read-marking
        // calls above have already finished.
        mBinding.ryFriend.postDelayed({
            LiveDataBus.instance.with("updateUnreadNew").postValue(0)
        }, 500)

        mAdapter = NewFriendAdapter(ArrayList())
        mBinding.ryFriend.setLayoutManager(LinearLayoutManager(requireContext()))
        mBinding.ryFriend.adapter = mAdapter
    }

    override fun initListener() {
        mBinding.llAddFriend.setTriggerDelay(600)
        mBinding.llAddFriend.setOnClickListener {
            // Clicks reach handleClick only when clickEnable allows it, using the 600 ms trigger
            // delay set on this same view.
            if (mBinding.llAddFriend.clickEnable()) {
                handleClick(it)
            }
        }
        mAdapter.addOnDebouncedChildClick(R.id.btn_action, block = object : BaseQuickAdapter.OnItemChildClickListener<NewFriendMessage> {
            override fun onItemClick(adapter: BaseQuickAdapter<NewFriendMessage, *>, view: View, position: Int) {
                if (view.id == R.id.btn_action) {
                    // getItem can return null for a position that is no longer in the list; the
                    // tap is then ignored.
                    adapter.getItem(position)?.let {
                        toAgreeFriend(it.userId)
                    }
                }
            }
        })
        mBinding.searchLayout.root.setTriggerDelay(600)
        mBinding.searchLayout.root.setOnClickListener {
            if (mBinding.searchLayout.root.clickEnable()) {
                findNavController().navigate(R.id.action_to_add_friend)
            }
        }
    }

    private fun showInputCode(fId: String) {
        val dlg = XPopup.Builder(requireContext()).asInputConfirm("输入激活码", "", "", "请输入激活码") { text ->
            commitCode(text, fId)
        }
        dlg.show()
    }

    /**
     * Accepting the friend fId happens only when the code submission succeeds; a failure just
     * shows the server message, if any.
     */
    private fun commitCode(content: String, fId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.setRegisterCode(content).run {
                if (success) {
                    toAgreeFriend(fId)
                }
                if (failure) {
                    message?.let { showToast(it) }
                }
            }
        }
    }

    private fun toAgreeFriend(userId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            friendViewModel.agreeFriend(mLoginUserId, userId).run {
                if (success) {
                    data?.run {
                        LogUtils.d("toAgreeFriend==success")
                    }
                }
                if (failure) {
                    message?.let { showToast(it) }
                    LogUtils.d("toAgreeFriend==fail=${message}")
                }
                //无论成功失败，都在本地处理同意
                if (success || failure) {
                    LogUtils.d("toAgreeFriend==complete")
                    localAgree(userId)
                }
            }
        }
    }

    /**
     * Runs on the main dispatcher, because its callers launch on lifecycleScope without a
     * dispatcher, so these DAO calls are synchronous there. The outgoing message is built from the
     * stored request before ascensionNewFriend changes that record.
     */
    private fun localAgree(userId: String) {
        val mLoginUser = UserDao.getInstance().getUserByUserId(mLoginUserId)
        val newFriend = NewFriendDao.getInstance().getNewFriendById(mLoginUserId, userId)
        val newFriendMessage = NewFriendMessage.createWillSendMessage(
            mLoginUser,
            501, null, newFriend
        )
        ChannelTools.postChannel(8194, newFriendMessage)
        //更新当前新朋友请求记录状态
        NewFriendDao.getInstance().ascensionNewFriend(newFriend, 2)
        FriendHelper.addFriendExtraOperation(mLoginUserId, userId)
        NewFriendDao.getInstance().changeNewFriendState(userId, 12)
        ListenerManager.getInstance().notifyNewFriend(
            mLoginUserId,
            newFriend, true
        )

        // Reloads the list so the accepted request shows its new state.
        initData()
    }

    override fun initData() {
        super.initData()
        loadNewFriendList()
    }

    private fun loadNewFriendList() {
        // The database read runs off the main thread, and the adapter is updated back on Main.
        // Because the scope belongs to viewLifecycleOwner, both steps are cancelled when the view
        // is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val newFriendList = NewFriendDao.getInstance().getAllNewFriendMsg(mLoginUserId)
            withContext(Dispatchers.Main) {
                updateUI(newFriendList)
            }
        }
    }

    /** 刷新ui */
    private fun updateUI(newFriendList: List<NewFriendMessage>) {
        // Replaces the whole list instead of applying changes one item at a time.
        mAdapter.submitList(newFriendList)
    }

    override fun handleClick(view: View?) {
        super.handleClick(view)
        // Only the add-friend row is handled here; any other id, or a null view, does nothing
        // beyond the super call.
        when (view?.id) {
            R.id.ll_add_friend -> {
                findNavController().navigate(R.id.action_to_add_friend)
            }
        }
    }

}
