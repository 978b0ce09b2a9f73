/*
 * Shows a QR code for a user or a group chat and lets the user save or share it as an image.
 * toQRCodePage packs the arguments, operateParams reads them back, and initView fills in the
 * avatar, name and tips. For groups, initView also looks up the room and sets roomId. buildQRCode
 * puts roomId into the link, so for groups it only gives a usable link after initView has run.
 * Save and share both copy the QR ImageView into a bitmap through getBitmap, and both first ask
 * for a storage or media permission chosen by SDK level.
 */
package com.ralriren.xqapp.ui.fragments.mine

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.navigation.NavController

import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.ralriren.xqapp.R
import com.ralriren.xqapp.base.BaseFragment
import com.ralriren.xqapp.cache.UserCache
import com.ralriren.xqapp.databinding.FragmentQrcodeBinding
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.permissions.PermissionInterceptor
import com.ralriren.xqapp.utils.AppUtils
import com.ralriren.xqapp.utils.FileUtils
import com.ralriren.xqapp.utils.ImageUtils
import com.ralriren.xqapp.utils.safeClick
import com.ralriren.xqapp.utils.showToast
import com.ralriren.xqapp.utils.toStringValue
import com.ralriren.xqapp.utils.toStringValueFormat

import java.io.File

import me.jessyan.autosize.utils.AutoSizeUtils

class QRCodeFragment : BaseFragment<FragmentQrcodeBinding>() {

    private var isGroup = false
    private var mUserId = ""
    private var mInviteId = ""
    private var mUserName = ""
    /**
     * Set only in the group branch of initView; for a user page it stays empty and the link uses
     * mUserId instead.
     */
    var roomId = ""
    /**
     * Requested on SDK levels below 33 (TIRAMISU).
     */
    private val permissonList = listOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * Requested on SDK level 33 (TIRAMISU) and above, where media images replace the general
     * storage permissions.
     */
    private val permissonList13 = listOf(
        Manifest.permission.READ_MEDIA_IMAGES
    )

    override fun getViewBinding(): FragmentQrcodeBinding {
        return FragmentQrcodeBinding.inflate(layoutInflater)
    }

    /**
     * Keys must match the ones written by toQRCodePage; a missing key leaves the empty or false
     * default.
     */
    override fun operateParams() {
        super.operateParams()
        arguments?.let {
            isGroup = it.getBoolean("isGroup", false)
            mUserId = it.getString("userId", "")
            mUserName = it.getString("user_name", "")
            mInviteId = it.getString("invite_id", "")
        }
    }

    override fun initView() {
        super.initView()
        setStatusBarFull(mBinding.viewStatus)
        setToolBarStyle(
            mBinding.toolbar.root,
            toStringValue(R.string.str_qrcode),
            true,
            bgColor = R.color.transparent
        )
        if (!isGroup) {
            if (mUserId.isNotEmpty()) {
                // mUserId must parse as an integer here. For example, userId "123456" gives bucket
                // 3456, so the path ends in /3456/123456.jpg.
                mBinding.ivAvatar.let {
                    // Avatars are stored in buckets of userId % 10000 under the thumb head path
                    val avatarPath = SPUtils.getInstance().getString("avatarThumbHead") + File.separator +
                            (mUserId.toInt() % 10000) + File.separator + mUserId + ".jpg"
                    LogUtils.d("avatar==>$avatarPath")
                    ImageUtils.loadAvatar(requireContext(), mUserId, avatarPath, it)
                }
            }
            mBinding.tvGroupId.visibility = View.GONE
        } else {
            // For groups, the userId argument is used as the friend key under the current user,
            // and the room id comes from that record.
            val mRoom = FriendDao.getInstance().getFriend(
                UserCache.getUserId(requireContext()),
                mUserId
            )
            roomId = mRoom.roomId
            ImageUtils.loadGroupAvatar(requireContext(), mRoom, mBinding.ivAvatar)
            mBinding.tvGroupId.text = "群ID：" + roomId
            mBinding.tvGroupId.visibility = View.VISIBLE
            // Tapping the group id copies roomId as plain text and confirms with a toast.
            mBinding.tvGroupId.safeClick {
                try {
                    val cm = requireContext().getSystemService(
                        Context.CLIPBOARD_SERVICE
                    ) as ClipboardManager
                    val data = ClipData.newPlainText("label_userId", roomId)
                    cm.setPrimaryClip(data)
                    showToast("复制到剪切板成功")
                } catch (e: Exception) {

                }
            }
        }
        mBinding.tvUserName.text = mUserName
        // Group pages show a fixed tip; user pages format the tip with the app name.
        mBinding.tvScanTips.text = if (isGroup) toStringValue(R.string.str_qrcode_tips_group)
            else toStringValueFormat(R.string.str_format_qrcode_tips, toStringValue(R.string.app_name))
    }

    override fun initData() {
        super.initData()
        buildQRCode()
    }

    private fun buildQRCode() {
        // For example, a user with id 42 and invite id 7 gives
        // "<website>?action=user&chatId=42&inviteUserId=7". A group uses roomId as chatId instead.
        var link = "${UserCache.website}?action=${if (isGroup) "group" else "user"}&chatId=${if (isGroup) roomId else mUserId}"
        if (mInviteId.isNotEmpty()) {
            link += "&inviteUserId=${mInviteId}"
        }
        // The QR bitmap is a square 200dp converted to pixels; if createQRCode returns null, the
        // image view is left unchanged.
        val size = AutoSizeUtils.dp2px(requireContext(), 200f)
        val qrcode = AppUtils.createQRCode(link, size, size)
        qrcode?.let {
            mBinding.ivQrCode.setImageBitmap(it)
        }
    }

    override fun initListener() {
        super.initListener()
        mBinding.llSave.safeClick {
            // Any exception from saving ends the save with a failure toast.
            try {
                goSave()
            } catch (e: Exception) {
                showToast("保存失败")
            }
        }
        mBinding.llShare.safeClick {
            // If the permission set for this SDK level is already granted, sharing starts at once.
            // Otherwise the request callback shares only when every permission was granted, and
            // nothing further happens on refusal.
            if (XXPermissions.isGranted(requireContext(), if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.TIRAMISU) permissonList13 else permissonList)) {
                goBitmaps()
            } else {
                XXPermissions.with(requireContext())
                    .permission(if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.TIRAMISU) permissonList13 else permissonList)
                    .interceptor(
                        if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.TIRAMISU) PermissionInterceptor("我们获取文件读取权限，用于保存图片") else PermissionInterceptor("我们获取相相册权限，用于保存相片到相册")
                    )
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            if (allGranted) {
                                goBitmaps()
                            }
                        }
                    })
            }
        }
    }

    /**
     * Uses the same permission gate as share, then writes the current QR image to the gallery with
     * the true flag, either directly or from the grant callback.
     */
    fun goSave() {
        if (XXPermissions.isGranted(requireContext(), if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.TIRAMISU) permissonList13 else permissonList)) {
            val bitmap = getBitmap(mBinding.ivQrCode)
            bitmap?.let {
                FileUtils.saveImageToGallery2(requireContext(), it, true)
            }
        } else {
            XXPermissions.with(requireContext())
                .permission(if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.TIRAMISU) permissonList13 else permissonList)
                .interceptor(
                    if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.TIRAMISU) PermissionInterceptor("我们获取文件读取权限，用于保存图片") else PermissionInterceptor("我们获取相册权限，用于保存相片到相册")
                )
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) {
                            val bitmap = getBitmap(mBinding.ivQrCode)
                            bitmap?.let {
                                FileUtils.saveImageToGallery2(requireContext(), it, true)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Captures the QR view, saves it, and sends the stored image through a system chooser.
     */
    fun goBitmaps() {
        val bitmap = getBitmap(mBinding.ivQrCode)
        bitmap?.let {
            // The false flag saves the image and returns its gallery uri as text. A null or empty
            // result ends the share without any feedback.
            FileUtils.saveImageToGallery2(requireContext(), it, false)?.let { path ->
                if (path.isNotEmpty()) {
                    var imageUri: Uri? = null
                    try {
                        // On SDK level 30 (R) and above, FileUtils.shareUri is sent instead of the
                        // returned path. Below that, the path string is parsed as a uri. If this
                        // throws, imageUri stays null and the intent is still sent.
                        imageUri =
                            if (DeviceUtils.getSDKVersionCode() >= Build.VERSION_CODES.R) {
                                FileUtils.shareUri
                            } else {
                                Uri.parse(path)
                            }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.addCategory(Intent.CATEGORY_DEFAULT)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                    shareIntent.type = "image/*"
                    // Setting flags replaces any earlier flags, so the read grant is set first and
                    // NEW_TASK is added on top of it.
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val chooser =
                        Intent.createChooser(shareIntent, getString(R.string.toShare))
                    // Each activity that resolves the chooser gets read and write access to the
                    // image uri, so the receiving app can open it. activity!! requires the
                    // fragment to still be attached.
                    val resInfoList: List<ResolveInfo> = activity!!.packageManager
                        .queryIntentActivities(
                            chooser,
                            PackageManager.MATCH_DEFAULT_ONLY
                        )
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        activity!!.grantUriPermission(
                            packageName,
                            imageUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                    startActivity(chooser)
                }
            }
        }
    }

    /**
     * Gates sharing on READ_MEDIA_IMAGES alone at every SDK level, unlike the share button, which
     * picks its permission list by SDK level.
     */
    private fun saveQrCode() {
        if (XXPermissions.isGranted(requireContext(), Manifest.permission.READ_MEDIA_IMAGES)) {
            goBitmaps()
        } else {
            XXPermissions.with(requireContext())
                .permission(Manifest.permission.READ_MEDIA_IMAGES)
                .interceptor(
                    PermissionInterceptor("我们获取相册权限，用于保存相片到相册")
                )
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) {
                            goBitmaps()
                        }
                    }
                })
        }
    }

    private fun getBitmap(view: View): Bitmap? {
        //设置允许当前view获取bitmap
        view.isDrawingCacheEnabled = true
        //当调用这个方法时，系统会绘制view
        view.buildDrawingCache()
        // createBitmap copies the drawing cache, so the returned bitmap stays valid after
        // destroyDrawingCache releases the cache below.
        val bitmap = Bitmap.createBitmap(view.drawingCache)
        //保存完后再将view恢复，清除缓存
        view.destroyDrawingCache()
        view.isDrawingCacheEnabled = false
        return bitmap
    }

    companion object {

        /**
         * Writes the bundle keys that operateParams reads. With the default empty inviteUserId,
         * buildQRCode leaves the inviteUserId parameter out of the link.
         */
        fun toQRCodePage(
            controller: NavController,
            isGroup: Boolean = false,
            userId: String,
            userName: String,
            inviteUserId: String = ""
        ) {
            val bundle = Bundle()
            bundle.putString("userId", userId)
            bundle.putString("invite_id", inviteUserId)
            bundle.putBoolean("isGroup", isGroup)
            bundle.putString("user_name", userName)
            controller.navigate(
                R.id.action_to_user_code,
                bundle
            )
        }


    }

}
