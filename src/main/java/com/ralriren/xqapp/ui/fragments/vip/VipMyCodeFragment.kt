/*
 * Shows the signed-in user's VIP codes, profile and VIP expiry, and lets them activate a chosen
 * code type on an account ID. initData loads the code list into codes and the adapter, sets
 * chooseType from the first entry, and then fetches the user to fill the header and accountId. The
 * type dialog and the activate button both use chooseType, so a pick in the dialog changes what
 * goActivation sends. After a successful activation, initData reloads everything and a
 * "userVipUpdate" event is posted on the LiveDataBus.
 */
package com.ralriren.xqapp.ui.fragments.vip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.xpopup.XPopup
import com.ralriren.xqapp.R
import com.ralriren.xqapp.adapter.VipCodeAdapter
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.bean.MyCode
import com.ralriren.xqapp.cache.UserCache
import com.ralriren.xqapp.databinding.FragmentVipMyCodeBinding
import com.ralriren.xqapp.db.bean.User
import com.ralriren.xqapp.enums.ImageLoadType
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.sp.UserSp
import com.ralriren.xqapp.utils.ImageUtils
import com.ralriren.xqapp.utils.TimeUtils
import com.ralriren.xqapp.utils.safeClick
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue
import com.ralriren.xqapp.utils.secure.AES
import com.ralriren.xqapp.utils.secure.LoginPassword
import com.ralriren.xqapp.utils.secure.MAC
import com.ralriren.xqapp.utils.secure.MD5
import com.ralriren.xqapp.utils.secure.Parameter
import com.ralriren.xqapp.viewmodel.CommonViewModel
import kotlinx.coroutines.launch

private const val API_KEY = "YOUR_API_KEY"

class VipMyCodeFragment : BaseFragment<FragmentVipMyCodeBinding>() {

    private val viewModel: CommonViewModel by viewModels()

    /**
     * The adapter is built on this same list, so it is cleared and refilled in place rather than
     * replaced, and dialog positions index straight into it.
     */
    val codes: MutableList<MyCode> by lazy {
        mutableListOf()
    }

    val adapter: VipCodeAdapter by lazy {
        VipCodeAdapter(codes)
    }
    /**
     * Code type sent on activation. It stays 1 until the list loads, then follows the first code
     * or the dialog pick.
     */
    var chooseType = 1

    val myUserId: String by lazy {
        UserSp.getInstance(requireContext()).getUserId("")
    }

    /**
     * Set by updateUI. Until user info arrives, the copy button copies an empty string.
     */
    var accountId: String = ""

    override fun getViewBinding(): FragmentVipMyCodeBinding {
        return FragmentVipMyCodeBinding.inflate(layoutInflater)
    }

    override fun initView() {
        super.initView()
        setStatusBarFull(mBinding.viewStatus, isDark = false)
        setToolBarStyle(
            mBinding.toolbar.toolbar,
            getString(R.string.vip_my_code),
            bgColor = R.color.transparent,
            iconRight = R.mipmap.icon_code_record,
            textColor = ContextCompat.getColorStateList(requireContext(), R.color.black),
        )
        mBinding.rvCodes.adapter = adapter
    }

    override fun initData() {
        super.initData()
        lifecycleScope.launch {
            viewModel.vipAccount().let {
                if (it.success) {
                    val data = it.data
                    if (data != null) {
                        // Clearing first stops a reload after activation from duplicating entries.
                        if (codes.isNotEmpty()) {
                            codes.clear()
                        }
                        codes.addAll(data.toMutableList())
                        adapter.submitList(codes)
                        if (codes.isNotEmpty()) {
                            chooseType = codes[0].type
                            mBinding.tvType.text = "${codes[0].type}个月"

                        }
                    }

                }
            }
            // Runs only after vipAccount returns, in the same coroutine. A result with null data
            // leaves the header unchanged.
            viewModel.getUserInfo(UserCache.getUserAccessToken(requireContext())).data?.let { user ->
                updateUI(user)
            }
        }
    }

    private fun updateUI(user: User) {
        mBinding.tvUserName.text = user.nickName
        mBinding.tvUserId.text = String.format(toStringValue(R.string.str_app_id_format), user.account)
        accountId = user.account
        ImageUtils.loadAvatar(requireContext(),user.userId,ImageLoadType.NET_WORK,mBinding.ivAvatar)
        mBinding.tvCodeCountC.text = user.vipInventory.toString()
        // The expiry is multiplied by 1000 before both the comparison and the formatting, so
        // 1700000000 becomes 1700000000000. Any vipType other than 1, or an expiry that is not in
        // the future, shows "已过期".
        if (user.vipType == 1 && user.vipExpiryTime * 1000 > TimeUtils.sk_time_current_time()) {
            mBinding.tvVipStatue.text = TimeUtils.s_long_2_str2(user.vipExpiryTime * 1000)
        } else {
            mBinding.tvVipStatue.text = "已过期"
        }
    }

    override fun initListener() {
        super.initListener()
        mBinding.sbBuy.safeClick {
            findNavController().navigate(R.id.action_to_vip2_fragment)
        }
        mBinding.toolbar.ivRight.safeClick {
            findNavController().navigate(R.id.action_to_vip_code_record)
        }
        mBinding.tvType
            .safeClick {
                showCodeTypeDialog()
            }

        mBinding.sbAction
            .safeClick {
                // Both fields must be non-empty before the request starts. The typed account ID
                // and password are sent along with myUserId.
                if (mBinding.setId.text.toString().isEmpty()) {
                    ToastUtils.showShort("请输入要激活的账户ID")
                } else if (mBinding.setPassword.text.toString().isEmpty()) {
                    ToastUtils.showShort("请输入您的登陆密码")
                } else {
                    lifecycleScope.launch {
                        goActivation(
                            mBinding.setId.text.toString(),
                            mBinding.setPassword.text.toString(),
                            myUserId,
                            ""
                        )
                    }
                }

            }
        mBinding.tvCopy
            .safeClick {
                // Any exception from the clipboard call is caught, so a failure shows no toast.
                try {
                    (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("label_userId", accountId))
                    showToast("复制到剪切板成功")
                } catch (ignore: Exception) {
                }
            }
    }

    private suspend fun goActivation(
        account: String,
        password: String,
        loginCode: String,
        encryptedPrivateKey: String
    ) {
        // The password goes through LoginPassword.encode and then md5, so the typed text itself
        // never goes into params.
        val requestPassword = LoginPassword.md5(LoginPassword.encode(password))
        val timestamp = System.currentTimeMillis().toString()
        val params = HashMap<String, String>()
        params["account"] = account
        // The count is fixed at 1, both here and in the vipActivation call.
        params["vipNum"] = 1.toString()
        params["type"] = chooseType.toString()
        params["password"] = requestPassword

        // These bytes, derived from API_KEY, are the key for both the MAC and the AES steps.
        val bytes = MD5.encrypt(API_KEY)
        // The MAC input is API_KEY, then the joined param values, then the timestamp. The same
        // timestamp is passed to vipActivation, and mac is added to params only after this, so it
        // does not cover itself.
        val macSource = API_KEY + Parameter.joinValues(params) + timestamp
        val mac = MAC.encodeBase64(macSource.toByteArray(Charsets.UTF_8), bytes)
        params["mac"] = mac
        // The whole map, mac included, is turned into JSON and encrypted. The password is sent
        // only inside this value.
        val encrypted = AES.encryptBase64(GsonUtils.toJson(params), bytes)
        viewModel.vipActivation(
            account,
            chooseType,
            1,
            encrypted,
            timestamp
        ).also {
            // A result that is neither success nor failure shows nothing, and a failure with a
            // null message is silent too.
            when {
                it.success -> {
                    ToastUtils.showShort("操作成功")
                    // Reloads the code list and user info, which refreshes the inventory count and
                    // expiry.
                    initData()
                    LiveDataBus.getInstance().with("userVipUpdate").postValue(true)
                }

                it.failure -> {
                    it.message?.let { message -> showToast(message) }
                }
            }

        }

    }

    /**
     * Labels are built in codes order, so a dialog position maps back to codes[position]. With
     * empty codes the dialog lists nothing.
     */
    private fun showCodeTypeDialog() {
        val array = mutableListOf<String>()
        codes.forEach {
            array.add("${it.type}个月")
        }
        XPopup.Builder(requireContext())
            .asCenterList(
                "", array.toTypedArray()
            ) { position, _ ->
                chooseType = codes[position].type
                mBinding.tvType.text = "${chooseType}个月"
            }.show()
    }
}
