/*
 * Builds the discover screen: a full-height status bar, a transparent toolbar with a light title,
 * and three entries. Each entry opens the same web-page destination, passing a Bundle with "url"
 * and "title". initView styles the screen, while initListener wires the three entries in the same
 * way. Each entry calls setTriggerDelay(600L) on its view before adding the click listener, and it
 * navigates only when clickEnable() returns true.
 */
package com.ralriren.xqapp.ui.fragments.mian

import android.os.Bundle
import androidx.navigation.fragment.findNavController
import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.databinding.FragmentFindBinding
import com.ralriren.xqapp.utils.clickEnable
import com.ralriren.xqapp.utils.setTriggerDelay

class FindFragment : BaseFragment<FragmentFindBinding>() {
    override fun getViewBinding(): FragmentFindBinding {
        return FragmentFindBinding.inflate(layoutInflater)
    }

    override fun initView() {
        setTitle()
    }

    /**
     *  初始化toolbar标题
     */
    private fun setTitle() {
        setStatusBarFull(mBinding.viewStatus, false, true)
        // Because the background is transparent and isDarkTitle is false, the title is drawn in
        // the light style over whatever sits behind the toolbar.
        setToolBarStyle(
            mBinding.toolbar.toolbar,
            "发现",
            bgColor = R.color.transparent,
            isDarkTitle = false,
        )
    }

    override fun initListener() {
        mBinding.slNew.apply {
            setTriggerDelay(600L)
            setOnClickListener {
                if (clickEnable()) {
                    val bundle =
                        Bundle().apply {
                            putString("url", "http://sinanews.sina.cn/today/24news.d.html")
                            putString("title", "新闻24小时快讯")
                        }
                    // Inside apply, `this` is the clicked view, so the receiver is qualified to
                    // take the fragment's nav controller.
                    this@FindFragment.findNavController().navigate(R.id.action_web_page, bundle)
                }
            }
        }

        mBinding.slLive.apply {
            setTriggerDelay(600L)
            setOnClickListener {
                if (clickEnable()) {
                    val bundle =
                        Bundle().apply {
                            putString("url", "https://clideo.com")
                            putString("title", "视频工具")
                        }
                    this@FindFragment.findNavController().navigate(R.id.action_web_page, bundle)
                }
            }
        }

        mBinding.slPhoto.apply {
            setTriggerDelay(600L)
            setOnClickListener {
                if (clickEnable()) {
                    val bundle =
                        Bundle().apply {
                            putString("url", "https://www.photopea.com/")
                            putString("title", "图片工具")
                        }
                    this@FindFragment.findNavController().navigate(R.id.action_web_page, bundle)
                }
            }
        }
    }
}
