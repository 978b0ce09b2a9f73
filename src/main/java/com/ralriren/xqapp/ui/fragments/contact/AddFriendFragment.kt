/*
 * Builds the add-friend screen, which offers three actions: opening friend search, opening the
 * scanner, and sharing the configured website text through the system share sheet. initView styles
 * the status bar and toolbar, and initListener wires the three click handlers. A separate popup
 * path collects a typed code, sends it to the view model, and then either opens the scanner on
 * success or shows the returned message on failure.
 */
package com.ralriren.xqapp.ui.fragments.contact

import android.content.Intent
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.lxj.xpopup.XPopup
import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.databinding.FragmentAddFriendBinding
import com.ralriren.xqapp.im.CoreManager
import com.ralriren.xqapp.ui.fragments.scan.ScanFragment
import com.ralriren.xqapp.utils.safeClick
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue
import com.ralriren.xqapp.viewmodel.CommonViewModel
import kotlinx.coroutines.launch

class AddFriendFragment : BaseFragment<FragmentAddFriendBinding>() {

    /**
     * viewModels() scopes this CommonViewModel to the fragment, so it lasts across configuration
     * changes but not after the fragment is gone.
     */
    private val viewModel: CommonViewModel by viewModels()
    override fun getViewBinding(): FragmentAddFriendBinding {
        return FragmentAddFriendBinding.inflate(layoutInflater)
    }

    override fun initView() {
        super.initView()
        setStatusBarFull(mBinding.viewStatus)
        setToolBarStyle(mBinding.toolbar.toolbar, R.string.str_friend_add.toStringValue(), bgColor = R.color.transparent)
    }

    override fun initListener() {
        super.initListener()

        mBinding.searchLayout.root.safeClick {
            //搜索好友
            findNavController().navigate(R.id.action_to_search_friend)
        }

        mBinding.llScan.safeClick {
            //扫一扫
            checkHasCode()
        }

        mBinding.llShareFriend.safeClick {
            //分享好友
            val share: Intent = Intent(Intent.ACTION_SEND)
            share.addCategory(Intent.CATEGORY_DEFAULT)
            // The shared text is the website from the CoreManager config, read each time the
            // button is clicked.
            share.putExtra(
                Intent.EXTRA_TEXT,
                CoreManager.getInstance(requireContext()).config.website
            )
            share.setType("text/plain")
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // addFlags must come after setFlags, because setFlags replaces every flag. In the
            // other order NEW_TASK would be dropped.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Wrapping the intent in a chooser makes the user pick a target each time instead of
            // falling back to a default app.
            val chooser = Intent.createChooser(share, getString(R.string.toShare))
            startActivity(chooser)
        }
    }

    private fun checkHasCode(){
        // Navigates straight to the scanner through ScanFragment.toScan with this fragment's nav
        // controller.
        ScanFragment.toScan(findNavController())
    }

    private fun showInputCode(){
        // The confirmed popup text goes unchanged to commitCode.
        XPopup.Builder(requireContext())
            .asInputConfirm("输入激活码", "", "", "请输入激活码") { text ->
                //确认
                commitCode(text)
            }
            .show()
    }

    private fun commitCode(code: String){
        // Tying the coroutine to viewLifecycleOwner cancels the request when the view is
        // destroyed, so navigation and toasts never run on a dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            val resource = viewModel.setRegisterCode(code)
            // If neither flag is set on the result, nothing happens.
            if(resource.success || resource.failure) {
                if (resource.success) ScanFragment.toScan(findNavController())
                if (resource.failure) resource.message?.showToast()
            }
        }
    }
}
