package com.ralriren.xqapp.ui.fragments.web

import android.webkit.WebViewClient
import androidx.navigation.fragment.findNavController
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.databinding.FragmentWebPageBinding
import com.ralriren.xqapp.db.bean.Friend

/**
 * The web page destination: loads "url" under the toolbar title "title". Pages with no content
 * of their own use it too; they show the name of the "friend" they are given, else their
 * destination label, as title and load no url.
 */
open class WebPageFragment : BaseFragment<FragmentWebPageBinding>() {

    override fun getViewBinding() = FragmentWebPageBinding.inflate(layoutInflater)

    override fun initView() {
        setStatusBarFull(mBinding.viewStatus)
        val title = arguments?.getString("title") ?: (arguments?.getSerializable("friend") as? Friend)?.showName
            ?: findNavController().currentDestination?.label?.toString()
        setToolBarStyle(mBinding.toolbar.toolbar, title)
        mBinding.webView.webViewClient = WebViewClient()
        arguments?.getString("url")?.let { mBinding.webView.loadUrl(it) }
    }
}
