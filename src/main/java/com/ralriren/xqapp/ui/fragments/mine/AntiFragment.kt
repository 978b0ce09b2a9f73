/*
 * Shows a static screen titled with str_anti over a full-height status bar and a transparent
 * toolbar. It sets no listeners of its own.
 */
package com.ralriren.xqapp.ui.fragments.mine

import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.databinding.FragmentAntiBinding
import com.ralriren.xqapp.utils.toStringValue

class AntiFragment : BaseFragment<FragmentAntiBinding>() {
    override fun getViewBinding(): FragmentAntiBinding {
        return FragmentAntiBinding.inflate(layoutInflater)
    }

    override fun initView() {
        super.initView()
        setStatusBarFull(mBinding.viewStatus)
        setToolBarStyle(
            mBinding.toolbar.root,
            toStringValue(R.string.str_anti),
            true,
            bgColor = R.color.transparent
        )
    }
}
