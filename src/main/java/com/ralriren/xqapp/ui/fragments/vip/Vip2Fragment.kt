/*
 * Runs a VIP purchase screen. initData loads the goods, the user profile and two benefit lists in
 * one coroutine. A tap on tvGet opens a quantity and product picker, then a payment-method dialog.
 * goBuy creates the order on the server and hands its payInfo to Alipay or WeChat Pay. Payment
 * outcomes come back through the "userVipUpdate" LiveDataBus key, which initListener observes to
 * dismiss the payment dialog and show a toast. goodList is shared by reference with goodsAdapter
 * and the picker dialog, and accountId is set by updateUI and read by the copy button.
 */
package com.ralriren.xqapp.ui.fragments.vip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.ralriren.xqapp.R
import com.ralriren.xqapp.adapter.VipEquityAdapter
import com.ralriren.xqapp.adapter.VipGoodsAdapter
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.bean.PayResult
import com.ralriren.xqapp.bean.VipGood
import com.ralriren.xqapp.cache.UserCache
import com.ralriren.xqapp.databinding.FragmentVip2Binding
import com.ralriren.xqapp.db.bean.User
import com.ralriren.xqapp.dialog.CodeChooseDialog
import com.ralriren.xqapp.dialog.PayChooseDialog
import com.ralriren.xqapp.im.CoreManager
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.net.NetRoute
import com.ralriren.xqapp.utils.ImageUtils
import com.ralriren.xqapp.utils.TimeUtils
import com.ralriren.xqapp.utils.clickEnable
import com.ralriren.xqapp.utils.setTriggerDelay
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue
import com.ralriren.xqapp.viewmodel.CommonViewModel
import com.ralriren.xqapp.wxapi.OnSuccessAndErrorListener
import com.ralriren.xqapp.wxapi.WechatPayModel
import com.ralriren.xqapp.wxapi.WechatPayTools
import java.io.File
import kotlinx.coroutines.launch

class Vip2Fragment : BaseFragment<FragmentVip2Binding>() {

    /**
     * Holds the dialog most recently opened by showChoosePay so the "userVipUpdate" observer can
     * dismiss it after a successful payment. It stays null until the first payment dialog is
     * shown.
     */
    var payChooseDialog: PayChooseDialog? = null

    private val viewModel: CommonViewModel by viewModels()
    /**
     * goodsAdapter and CodeChooseDialog hold this same list, so it is cleared and refilled in
     * place rather than reassigned.
     */
    val goodList: MutableList<VipGood> by lazy {
        mutableListOf()
    }
    val goodsAdapter: VipGoodsAdapter by lazy {
        VipGoodsAdapter(goodList)
    }

    /**
     * updateUI fills this in. Until the profile has loaded, the copy button copies an empty
     * string.
     */
    var accountId: String = ""

    override fun getViewBinding(): FragmentVip2Binding =
        FragmentVip2Binding.inflate(layoutInflater)

    override fun initView() {
        setStatusBarFull(mBinding.viewStatus, isDarkFont = false)
        setToolBarStyle(
            mBinding.toolbar.toolbar,
            bgColor = R.color.transparent,
            navigationIconTint = ContextCompat.getColorStateList(
                requireContext(), R.color.white
            )
        )
    }

    override fun initData() {
        super.initData()

        // The three requests run one after another in this coroutine, and a failed goods request
        // does not stop the profile or benefits from loading.
        lifecycleScope.launch {
            val result = viewModel.getVipGoods(0)
            // Only a successful result with a non-empty list replaces the goods. In every other
            // case the previous contents stay.
            if (result.success || result.failure) {
                if (result.success) {
                    val list = result.data
                    if(!list.isNullOrEmpty()){
                        if(goodList.isNotEmpty()){
                            goodList.clear()
                        }
                        goodList.addAll(list)
                        if(goodList.isNotEmpty()){
                            // The first good becomes the default selection, matching the picker
                            // being opened with goodList[0].aPrice.
                            goodList[0].select=true
                        }
                    }
                }
            }

            // The stored access token is what gets passed to getUserInfo as the user id.
            val userId = UserCache.getUserAccessToken(requireContext())

            val user = viewModel.getUserInfo(userId).data
            if (user != null) {
                updateUI(user)
            }

            val equityResult = viewModel.getVipEquity()
            if (equityResult.success || equityResult.failure) {
                if (equityResult.success) {
                    val data = equityResult.data
                    if (data != null) {
                        initEquityList(data.userBenefits, 0)
                        initEquityList(data.vipBenefits, 1)
                    }
                }
            }
        }

    }

    /**
     * Type 0 fills setEquity and any other type fills setEquityVip. Each call installs a new
     * layout manager and an adapter over a mutable copy of data.
     */
    private fun initEquityList(data: List<String>, type: Int) {
        if (type == 0) {
            mBinding.setEquity.layoutManager = LinearLayoutManager(requireContext())
            mBinding.setEquity.adapter = VipEquityAdapter(data.toMutableList(), type)
        } else {
            mBinding.setEquityVip.layoutManager = LinearLayoutManager(requireContext())
            mBinding.setEquityVip.adapter = VipEquityAdapter(data.toMutableList(), type)
        }
    }

    private fun updateUI(user: User) {
        mBinding.tvUserName.text = user.nickName
        mBinding.tvUserId.text =
            String.format(toStringValue(R.string.str_app_id_format), user.account)
        accountId = user.account
        // Avatar thumbnails are stored under <thumbHead>/<userId % 10000>/<userId>.jpg
        val avatarThumbHead = SPUtils.getInstance().getString("avatarThumbHead")
        // For userId "123456" the folder is 123456 % 10000 = 3456, giving
        // thumbHead/3456/123456.jpg. A null userId gives folder 0 and the file name ".jpg".
        val url = avatarThumbHead + File.separator + (user.userId ?: "0").toInt() % 10000 +
                File.separator + (user.userId ?: "") + ".jpg"
        LogUtils.d("avatar==>$url")
        ImageUtils.loadAvatar(
            requireContext(), user.userId ?: "",
            url, mBinding.ivAvatar
        )
        mBinding.tvCodeCountC.text = user.vipInventory.toString()
        if (user.vipType == 1) {
            // vipExpiryTime is multiplied by 1000 to compare against the current time in
            // milliseconds. The 1000L makes the product a Long, so 1700000000 becomes
            // 1700000000000.
            if (user.vipExpiryTime * 1000L > TimeUtils.sk_time_current_time()) {
                mBinding.tvVipStatue.text = TimeUtils.s_long_2_str2(user.vipExpiryTime * 1000L)
            } else {
                mBinding.tvVipStatue.text = "已过期"
            }
        } else {
            // A user whose vipType is not 1 sees the same expired text as a lapsed VIP.
            mBinding.tvVipStatue.text = "已过期"
        }
    }

    override fun initListener() {
        val tvGet = mBinding.tvGet
        // Together with clickEnable, this ignores repeated taps within 600 ms. With no goods
        // loaded there is nothing to choose, so a tap does nothing.
        tvGet.setTriggerDelay(600L)
        tvGet.setOnClickListener {
            if (tvGet.clickEnable() && goodList.isNotEmpty()) {
                // The picker is given the first good's price, the shared adapter and list, a
                // callback taking the quantity and the chosen index, and a callback for the
                // agreement link.
                CodeChooseDialog(requireContext()).onShow(
                    goodList[0].aPrice,
                    goodsAdapter,
                    goodList,
                    { count, currentChoose -> showChoosePay(count, currentChoose) },
                    {
                        goAgree()
                    })
            }
        }
        // The observer uses the fragment itself as lifecycle owner. On false it only shows a
        // toast, so the payment dialog stays open.
        LiveDataBus.getInstance().with("userVipUpdate")
            .observe(
                this
            ) {
                if (it as Boolean) {
                    payChooseDialog?.dismiss()
                    ToastUtils.showShort("操作成功")
                } else {
                    ToastUtils.showShort("操作失败")
                }
            }

        val tvCopy = mBinding.tvCopy
        tvCopy.setTriggerDelay(600L)
        tvCopy.setOnClickListener {
            if (tvCopy.clickEnable()) {
                // Clipboard errors are swallowed, so no success toast appears.
                try {
                    val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val mClipData = ClipData.newPlainText("label_userId", accountId)
                    cm.setPrimaryClip(mClipData)
                    showToast("复制到剪切板成功")
                } catch (_: Exception) {

                }
            }
        }
    }

    private fun goAgree() {
        findNavController().navigate(
            R.id.action_web_page,
            Bundle().apply {
                // The page URL is the configured h5Url with the VIP route appended.
                putString("url", CoreManager.getInstance(requireContext()).config.h5Url + NetRoute.user_vip_url)
                putString("title", toStringValue(R.string.str_app_vip))
            }
        )
    }

    private fun showChoosePay(count: Int, currentChoose: Int) {
        // The total shown is the unit aPrice times the quantity, so a price of 30 with count 3
        // shows 90.
        payChooseDialog = PayChooseDialog(requireContext()).showDialog(
            goodList[currentChoose].aPrice * count
        ) { payType ->
            goBuy(payType, count, currentChoose)
        }
    }

    /**
     * payType 1 goes to Alipay and every other value goes to WeChat Pay. good is read before the
     * coroutine starts, so the order uses the item chosen at tap time.
     */
    private fun goBuy(payType: Int, chooseCount: Int, currentChoose: Int) {
        val good = goodList[currentChoose]
        lifecycleScope.launch {
            // The third, fourth and fifth arguments are always "", 0 and 0 here.
            val res = viewModel.vipBuy(
                good.aPrice,
                good.goodsNum,
                "",
                0,
                0,
                good.id,
                payType,
                chooseCount
            )
            if (res.success || res.failure) {
                if (res.success) {
                    if (payType == 1) {
                        val data = res.data
                        // A missing payInfo is passed on to the payment SDK as an empty string.
                        goPay(data?.payInfo?:"")
                    } else {
                        val data = res.data
                        goPayWechat(data?.payInfo?:"")
                    }
                }else{
                    // A failure with a null message shows nothing.
                    res.message?.let { showToast(it) }
                }
            }
        }
    }

    private fun goPayWechat(s: String) {
        LogUtils.d("微信支付统一下单--->$s")
        // The JSON is parsed only to read appid. The full unparsed string s is what goes to
        // doWXPay.
        val model = GsonUtils.fromJson(s, WechatPayModel::class.java)
        WechatPayTools.doWXPay(requireContext(), model.appid, s, object : OnSuccessAndErrorListener {
            override fun onSuccess(s: String) {
                LogUtils.d("微信支付成功--->$s")
                LiveDataBus.getInstance().with("userVipUpdate").postValue(true)
            }

            override fun onError(s: String) {
                // A WeChat error is only logged. Unlike Alipay, it does not post false, so no
                // failure toast appears.
                LogUtils.d("微信支付失败--->$s")
            }

        })
    }

    private fun goPay(payInfo: String) {
        // payV2 blocks until the Alipay flow finishes, so it runs on a new thread. postValue is
        // used because it may be called off the main thread and delivers the value on the main
        // thread.
        val payRunnable = Runnable {
            val alipay = PayTask(requireActivity())
            val result = alipay.payV2(payInfo, true)
            LogUtils.d(result.toString())
            val payResult = PayResult(result)
            val resultStatus = payResult.resultStatus
            // Alipay reports "9000" when the payment succeeded
            if (resultStatus == "9000") {
                LiveDataBus.getInstance().with("userVipUpdate").postValue(true)
            } else {
                LiveDataBus.getInstance().with("userVipUpdate").postValue(false)
            }
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }
}
