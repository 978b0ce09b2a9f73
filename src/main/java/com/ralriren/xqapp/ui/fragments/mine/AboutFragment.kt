/*
 * Builds the about screen. It shows the version, the app name, the launcher icon and the contact
 * email from CoreManager's config. Its rows open web pages through the shared web-page action with
 * a url and a title. Two of those URLs are built from config.h5Url plus a NetRoute path, and one
 * is a fixed address. Another row moves to the anti screen, and the contact row copies the email
 * to the clipboard. The customer-service row is hidden when the channel code is "3".
 */
package com.ralriren.xqapp.ui.fragments.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context.CLIPBOARD_SERVICE
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import com.blankj.utilcode.util.LogUtils
import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.databinding.FragmentAboutBinding
import com.ralriren.xqapp.im.CoreManager
import com.ralriren.xqapp.net.NetRoute
import com.ralriren.xqapp.utils.DeviceInfoUtil
import com.ralriren.xqapp.utils.clickEnable
import com.ralriren.xqapp.utils.getJolnChannelCode
import com.ralriren.xqapp.utils.setTriggerDelay
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue

class AboutFragment : BaseFragment<FragmentAboutBinding>() {
    override fun getViewBinding(): FragmentAboutBinding {
        return FragmentAboutBinding.inflate(layoutInflater)
    }

    override fun initView() {
        super.initView()
        setStatusBarFull(mBinding.viewStatus)
        setToolBarStyle(
            mBinding.toolbar.root,
            toStringValue(R.string.str_mine_about),
            false,
            bgColor = R.color.transparent
        )
        // The version name is shown after the literal prefix "Version:", for example
        // "Version:1.2.0".
        mBinding.tvVersionName.text = "Version:"+DeviceInfoUtil.getVersionName(requireContext())
        mBinding.tvAppName.text = toStringValue(R.string.app_name)
        mBinding.ivAppLogo.setImageResource(R.mipmap.ic_launcher)

        // The row shows the same config.contactEmail that the click handler below copies, so the
        // shown text and the copied text always match.
        mBinding.stConnectUs.setRightContent(
            CoreManager.getInstance(requireContext()).config.contactEmail
        )
    }

    override fun initListener() {
        super.initListener()
        mBinding.stPrivacySetting.setOnClickListener {
            // The route is appended by plain string concatenation with no separator added, so
            // h5Url and user_privacy_url must join correctly as they stand.
            val proUrl = CoreManager.getInstance(requireContext()).config.h5Url + NetRoute.user_privacy_url
            LogUtils.d("proUrl===>$proUrl")
            val bundle =  Bundle().apply {
                putString("url", proUrl)
                putString("title", toStringValue(R.string.str_app_privacy))
            }
            findNavController().navigate(R.id.action_web_page, bundle)
        }
        mBinding.stUserAgreement.setOnClickListener {
            val bundle =  Bundle().apply {
                putString(
                    "url",
                    CoreManager.getInstance(requireContext()).config.h5Url + NetRoute.user_note_url
                )
                putString("title", toStringValue(R.string.str_app_notice))
            }
            findNavController().navigate(R.id.action_web_page, bundle)
        }

        // Unlike the two rows above, this address is fixed in code and does not come from
        // config.h5Url.
        mBinding.stConnectCus.setOnClickListener {
            val bundle =  Bundle().apply {
                putString(
                    "url",
                    "https://tb.53kf.com/code/client/YOUR_53KF_CLIENT_ID/1"
                )
                putString("title", "在线客服")
            }
            findNavController().navigate(R.id.action_web_page, bundle)
        }
        // The listener is still attached, but the row cannot be tapped while it is hidden; any
        // channel code other than "3" keeps it visible.
        mBinding.stConnectCus.isVisible = getJolnChannelCode() != "3"

        mBinding.stAnti.setOnClickListener {
            // Navigates with no arguments, because the destination needs no url or title.
            findNavController().navigate(R.id.action_to_anti)
        }

        mBinding.stConnectUs.apply {
            setTriggerDelay(600L)
            setOnClickListener {
                if (clickEnable()) {
                    // An exception from getting the clipboard service, casting it, or setting the
                    // clip is caught and dropped. In that case no toast is shown, because the
                    // toast runs only after setPrimaryClip returns.
                    try {
                        val clipboard =
                            requireContext().getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        val clipData = ClipData.newPlainText(
                            "label_userId", CoreManager.getInstance(requireContext()).config.contactEmail
                        )
                        clipboard.setPrimaryClip(clipData)
                        showToast("复制到剪切板成功")
                    } catch (e: Exception) {
                    }
                }
            }
        }

    }
}
