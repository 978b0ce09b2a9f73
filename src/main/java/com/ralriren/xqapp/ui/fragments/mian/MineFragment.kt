/*
 * Shows the signed-in user's profile page and routes its taps to other screens. initView wires
 * each tappable view either to the shared onClick dispatcher or to its own navigation or clipboard
 * lambda. initData fetches the user through CommonViewModel with the cached access token and hands
 * the result to updateUI. initListener routes later User objects from the bus through the same
 * updateUI, so both sources render identically. accountId is the state updateUI writes and the
 * copy action reads.
 */
package com.ralriren.xqapp.ui.fragments.mian

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.cache.UserCache
import com.ralriren.xqapp.databinding.FragmentMineBinding
import com.ralriren.xqapp.db.bean.User
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.ui.fragments.mine.QRCodeFragment
import com.ralriren.xqapp.ui.fragments.scan.ScanFragment
import com.ralriren.xqapp.utils.ImageUtils
import com.ralriren.xqapp.utils.TimeUtils
import com.ralriren.xqapp.utils.safeClick
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue
import com.ralriren.xqapp.viewmodel.CommonViewModel
import java.io.File
import kotlinx.coroutines.launch

    class MineFragment : BaseFragment<FragmentMineBinding>(), View.OnClickListener {

        private val viewModel by viewModels<CommonViewModel>()
        /**
         * Set only by updateUI, so a copy tapped before any user has been rendered puts the
         * initial value on the clipboard.
         */
        var accountId: String = ""

        override fun getViewBinding(): FragmentMineBinding =
            FragmentMineBinding.inflate(layoutInflater)

        override fun initView() {

            // Passes the status-bar spacer view to the base class so the header can extend under
            // the system status bar.
            setStatusBarFull(mBinding.viewStatus)

            mBinding.apply {

                // These views share one listener: safeClick forwards the tapped view, and onClick
                // picks the destination by its id.
                stSetting.safeClick { onClick(it) }
                stAboutUs.safeClick { onClick(it) }
                stMineWeb.safeClick { onClick(it) }
                ivMineQr.safeClick { onClick(it) }
                stCollect.safeClick { onClick(it) }
                // The scan, user-id, copy, code and record views bypass onClick and carry their
                // own lambdas, so their ids need no branch in the when block.
                ivMineQrScan.safeClick {
                    findNavController().apply {
                        ScanFragment.toScan(this)
                    }
                }
                tvE.safeClick { onClick(it) }


                tvUserId.safeClick {
                    findNavController().apply {
                        navigate(R.id.action_to_mine_info_fragment)
                    }
                }

                tvCopy.safeClick {
                    try {
                        val clipboard =
                            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                        val clip = ClipData.newPlainText(
                            "label_userId",
                            accountId
                        )
                        // The clip carries the plain-text account under a fixed label, and the
                        // toast appears only if setPrimaryClip returns without throwing.
                        clipboard.setPrimaryClip(clip)
                        showToast("复制到剪切板成功")
                    } catch (e: Exception) {
                        // clipboard failures are ignored
                    }

                }


                tvCode.safeClick {
                    findNavController().apply {
                        navigate(R.id.action_to_vip_my_code_fragment)
                    }
                }

                tvRecode.safeClick {
                    findNavController().apply {
                        navigate(R.id.action_to_vip_code_record)
                    }

                }
            }
        }


        override fun initData() {
            super.initData()
            // Checked twice because the coroutine may start after the fragment has detached, and
            // requireContext would then throw.
            if (this@MineFragment.isAdded) {
                lifecycleScope.launch {
                    if (!this@MineFragment.isAdded) return@launch
                    val userInfo =
                        viewModel.getUserInfo(UserCache.getUserAccessToken(requireContext())).data
                    userInfo?.let { updateUI(it) }
                }
            }

        }

        /**
         * Also called from the bus observer, so it must fully restyle both branches each time, or
         * colors from an earlier VIP state would remain.
         */
        private fun updateUI(user: User) {
            mBinding.tvUserName.text = user.nickName

            mBinding.tvUserId.text = String.format(toStringValue(R.string.str_app_id_format), user.account)
            accountId = user.account
            // Worked example: userId "123456" gives bucket 123456 % 10000 = 3456 and path
            // <avatarThumbHead>/3456/123456.jpg; a null userId gives bucket 0 and the file name
            // ".jpg".
            val userId = user.userId
            // avatar thumbnails are stored in buckets of userId % 10000
            val avatarPath = SPUtils.getInstance().getString("avatarThumbHead") + File.separator +
                    (userId ?: "0").toInt() % 10000 + File.separator + (userId ?: "") + ".jpg"
            LogUtils.d("avatar==>$avatarPath")
            ImageUtils.loadAvatar(requireContext(), userId ?: "", avatarPath, mBinding.ivAvatar)
            mBinding.tvCodeCountC.text = user.vipInventory.toString()
            LogUtils.d(
                "vip-->" + (user.vipExpiryTime * 1000).toString() + "-->" + TimeUtils.sk_time_current_time()
            )
            // The VIP look needs vipType 1 and an expiry that, multiplied by 1000, is later than
            // the current time. For example, an expiry of 1,700,000 becomes 1,700,000,000 for the
            // comparison. Either failing test selects the light scheme.
            if (user.vipType == 1 && user.vipExpiryTime * 1000 > TimeUtils.sk_time_current_time()) {
                mBinding.ivVip.setImageResource(R.mipmap.ic_vip)
                mBinding.clInfo.setBackgroundResource(R.drawable.mine_top_info_bg)
                mBinding.tvUserName.setTextColor(Color.WHITE)
                mBinding.tvUserId.setTextColor(Color.WHITE)
                mBinding.tvE.setTextColor(Color.WHITE)
                mBinding.tvCode.setTextColor(Color.WHITE)
                mBinding.tvRecode.setTextColor(Color.WHITE)
                mBinding.tvCodeCount.setTextColor(Color.WHITE)
                mBinding.tvCodeCountC.setTextColor(Color.WHITE)
            } else {
                mBinding.ivVip.setImageResource(R.mipmap.ic_vip_1)
                mBinding.clInfo.setBackgroundResource(R.drawable.mine_top_info_bg_white)
                mBinding.tvUserName.setTextColor(Color.BLACK)
                mBinding.tvUserId.setTextColor(ContextCompat.getColor(requireContext(), R.color.Grey_400))
                mBinding.tvE.setTextColor(Color.BLACK)
                mBinding.tvCode.setTextColor(Color.BLACK)
                mBinding.tvRecode.setTextColor(Color.BLACK)
                mBinding.tvCodeCount.setTextColor(Color.BLACK)
                mBinding.tvCodeCountC.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_40))
            }

        }

        override fun initListener() {
            super.initListener()
            // Any User posted under "userInfoUpdate" refreshes the screen without a new fetch,
            // while this fragment's view is active.
            LiveDataBus.getInstance().with<User>("userInfoUpdate")
                .observe(viewLifecycleOwner) {
                    updateUI(it)
                }

            // Attached here rather than in initView, so it relies on initListener running after
            // the binding exists.
            mBinding.stConnectOff.safeClick {
               findNavController().apply {
                   navigate(R.id.action_to_feedback_fragment)
               }
            }

        }

        /**
         * Ids not matched by any branch fall through silently, as does a null view.
         */
        override fun onClick(v: View?) {
            v?.let {
                when (it.id) {
                    R.id.st_setting -> findNavController().navigate(R.id.action_mineFragment_to_settingFragment)
                    R.id.st_about_us -> findNavController().navigate(R.id.action_mineFragment_to_aboutFragment)
                    R.id.st_mine_web -> findNavController().navigate(R.id.action_mineFragment_to_mineWebFragment)
                    R.id.iv_mine_qr -> {
                        // The QR page takes the id from UserCache rather than the fetched user,
                        // and the name from whatever text the name view currently shows.
                        QRCodeFragment.toQRCodePage(
                            findNavController(),
                            userId = UserCache.getUserId(requireContext()) ?: "",
                            userName = mBinding.tvUserName.text.toString()
                        )
                    }

                    R.id.st_collect -> findNavController().apply {
                        navigate(R.id.action_to_collect)
                    }

                    R.id.tv_e -> {
                        findNavController().apply {
                            navigate(R.id.action_to_vip2_fragment)
                        }
                    }


                }
            }
        }
    }
