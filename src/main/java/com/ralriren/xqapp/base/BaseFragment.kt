/*
 * Base class for fragments. It creates the binding in onCreateView and, once the view exists, runs
 * four setup hooks in a fixed order. When its view is created it subscribes to ChannelTools posts
 * if isNeedEventBus() allows, and when the view is destroyed it unsubscribes. It also offers
 * helpers that make the status bar transparent with layout under it, and that style a toolbar's
 * title, colours, back arrow and right-hand icon.
 */
package com.ralriren.xqapp.base

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBinding
import com.ralriren.xqapp.R
import com.ralriren.xqapp.event.ChannelTools
import com.ralriren.xqapp.utils.getStatusBarHeight

/**
 * Base of every page: inflates the binding, then runs operateParams, initView, initListener and
 * initData in that order. While its view lives, the page gets ChannelTools posts in
 * handleEventBus when isNeedEventBus() is true.
 */
abstract class BaseFragment<VB : ViewBinding> : Fragment() {

    /**
     * Replaced on every onCreateView, so it refers to the current view only. It must not be read
     * before onCreateView runs.
     */
    lateinit var mBinding: VB

    /**
     * Kept as one lambda instance so the same reference that was added can be passed to
     * removeHandler in onDestroyView.
     */
    private val channelHandler: (Int, Any?) -> Unit = { code, data -> handleEventBus(code, data) }

    abstract fun getViewBinding(): VB

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // getViewBinding gets no inflater or container, so each subclass inflates its own binding.
        mBinding = getViewBinding()
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: parameters are read first, then views are set up, listeners attached and
        // data loaded.
        operateParams()
        initView()
        initListener()
        initData()
        // The handler is registered only after every init hook has run.
        if (isNeedEventBus()) ChannelTools.addHandler(channelHandler)
    }

    override fun onDestroyView() {
        // Called whether or not the handler was added, and before super, so no post reaches a page
        // whose view is going away.
        ChannelTools.removeHandler(channelHandler)
        super.onDestroyView()
    }

    open fun operateParams() {}
    open fun initView() {}
    open fun initData() {}
    open fun initListener() {}
    open fun handleClick(view: View?) {}
    /**
     * Defaults to true, so subclasses opt out rather than in.
     */
    open fun isNeedEventBus(): Boolean = true
    open fun handleEventBus(channelCode: Int, data: Any?) {}

    /**
     * Lays the page out under a transparent status bar; statusView takes the bar's height.
     * isDarkFont asks for dark status bar icons.
     */
    fun setStatusBarFull(statusView: View, isDark: Boolean = false, isDarkFont: Boolean = true) {
        val window = requireActivity().window
        // isDark paints the bar black; otherwise the page content shows through it.
        window.statusBarColor = if (isDark) Color.BLACK else Color.TRANSPARENT
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Dark icons are the default (isDarkFont true), which suits light backgrounds.
        if (isDarkFont) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.decorView.systemUiVisibility = flags
        // statusView must already have layout params, as it does when inflated in a layout. Its
        // height becomes the bar height so content starts below the bar.
        statusView.layoutParams = statusView.layoutParams.apply { height = getStatusBarHeight() }
    }

    /**
     * Styles a page toolbar; iconRight, when given, shows in the toolbar's right image.
     */
    fun setToolBarStyle(
        toolbar: Toolbar,
        content: String? = null,
        showBack: Boolean = true,
        iconRight: Int? = null,
        showLine: Boolean = true,
        bgColor: Int = R.color.white,
        isDarkTitle: Boolean = true,
        textColor: ColorStateList? = null,
        navigationIconTint: ColorStateList? = null,
    ) {
        val context = requireContext()
        toolbar.title = content
        toolbar.setBackgroundColor(ContextCompat.getColor(context, bgColor))
        // An explicit textColor wins. Otherwise the title is black when isDarkTitle is true and
        // white when it is false.
        toolbar.setTitleTextColor(textColor ?: ColorStateList.valueOf(if (isDarkTitle) Color.BLACK else Color.WHITE))
        // Uses density as the elevation, i.e. 1 dp in pixels (3 px at density 3.0). This gives a
        // thin shadow line under the bar.
        toolbar.elevation = if (showLine) resources.displayMetrics.density else 0f
        if (showBack) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            toolbar.navigationIcon?.setTintList(navigationIconTint ?: ColorStateList.valueOf(if (isDarkTitle) Color.BLACK else Color.WHITE))
            // Back pops the navigation stack instead of finishing the activity.
            toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        } else {
            toolbar.navigationIcon = null
        }
        // Looks up iv_right inside the toolbar's own layout. If the toolbar has no such child, the
        // icon argument is ignored.
        toolbar.findViewById<View>(R.id.iv_right)?.let {
            it.isVisible = iconRight != null
            // The cast assumes iv_right is an ImageView.
            if (iconRight != null) (it as android.widget.ImageView).setImageResource(iconRight)
        }
    }
}
