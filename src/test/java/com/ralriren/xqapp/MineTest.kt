/*
 * Robolectric tests for the Mine tab, the About page and the QR code page. They click rows, check
 * the destination and arguments of each navigation, and compare text, drawable resources,
 * clipboard contents, toasts and WebView loads. QR bitmaps are decoded with ZXing so the encoded
 * link can be asserted exactly. Saving and sharing the code need a permission; answer() plays the
 * system's reply to the request the activity just started, and the flow then resumes.
 */
package com.ralriren.xqapp

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralriren.xqapp.db.bean.User
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.net.Api
import com.ralriren.xqapp.ui.fragments.mine.QRCodeFragment
import com.ralriren.xqapp.utils.FileUtils
import com.ralriren.xqapp.widget.SettingItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class MineTest : AppTest() {
    /**
     * Every decoded QR link starts with this prefix, followed by the action and chatId parameters.
     */
    private val link = "https://xq.example.com/share?action="
    /**
     * The toast shown after any copy to the clipboard.
     */
    private val copied = "复制到剪切板成功"

    private fun mine() {
        view<View>(R.id.tv_tab_mine).performClick()
        waitFor { text(R.id.tv_user_name) == "小青" }
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * The resource id the view's drawable was created from, as recorded by Robolectric.
     */
    private fun res(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
    /**
     * The first item of the primary clip; the !! makes the test fail when the clipboard is empty.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /**
     * Clicks, runs pending work, asserts the destination and returns the new page's arguments.
     */
    private fun tap(id: Int, dest: Int): Bundle? {
        view<View>(id).performClick()
        idle()
        assertEquals(dest, nav.currentDestination?.id)
        return page.arguments
    }

    private fun back() {
        nav.popBackStack()
        idle()
    }

    /**
     * The defaults give the personal code for me; group = true with a room jid gives the room
     * code.
     */
    private fun qrPage(group: Boolean = false, id: String = me, name: String = "小青", invite: String = "") {
        QRCodeFragment.toQRCodePage(nav, group, id, name, invite)
        idle()
    }

    /**
     * Copies the ARGB pixels into a luminance source and decodes them with ZXing's QRCodeReader;
     * decode throws if no code is found.
     */
    private fun qr(b: Bitmap = (view<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap): String {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
    }

    /**
     * A VIP shows ic_vip and white text in all four views; anyone else gets ic_vip_1 and no white.
     */
    private fun look(vip: Boolean) {
        assertEquals(if (vip) R.mipmap.ic_vip else R.mipmap.ic_vip_1, res(R.id.iv_vip))
        for (id in listOf(R.id.tv_user_name, R.id.tv_user_id, R.id.tv_e, R.id.tv_code_count_c)) {
            assertEquals(vip, view<TextView>(id).currentTextColor == Color.WHITE)
        }
    }

    @Test
    fun mineShowsServerProfileAndVipLookOnlyWhileVipIsAhead() {
        // In seconds, the same unit as vipExpiryTime.
        val now = System.currentTimeMillis() / 1000
        server.state.user(me).apply { vipType = 1; vipExpiryTime = now + 600 }
        server.state.addCodes(me, 3, 4)
        mine()
        assertEquals("ID：xq001", text(R.id.tv_user_id))
        assertEquals("6", text(R.id.tv_code_count_c))
        // A DrawableImageViewTarget on the avatar reads the request the image loader stored on
        // that view, which holds the avatar URL.
        assertTrue(DrawableImageViewTarget(view(R.id.iv_avatar)).request.toString().contains("model=${server.url()}/avatar/1/100001.jpg,"))
        view<View>(R.id.tv_copy).performClick()
        assertEquals("xq001" to copied, clip() to toast())
        look(true)
        // Three cases: type 1 that expired a minute ago, type 0 with a future expiry, and type 1
        // with a future expiry; only the last shows the VIP look.
        for ((type, exp) in listOf(1 to now - 60, 0 to now + 600, 1 to now + 600)) {
            val json = """{"userId":"$me","account":"xq001","nickName":"青$type","vipType":$type,"vipExpiryTime":$exp}"""
            // Posting a User on "userInfoUpdate" refreshes the page without another server call.
            LiveDataBus.getInstance().with<User>("userInfoUpdate").setValue(Api.gson.fromJson(json, User::class.java))
            idle()
            assertEquals("青$type", text(R.id.tv_user_name))
            look(type == 1 && exp > now)
        }
    }

    @Test
    fun mineRowsOpenTheirPages() {
        mine()
        val args = tap(R.id.iv_mine_qr, R.id.qrCodeFragment)!!
        assertEquals(me to "小青", args.getString("userId") to args.getString("user_name"))
        back()
        // Each row must open its own page; back() returns to Mine before the next row.
        val rows = mapOf(
            R.id.st_setting to R.id.settingFragment, R.id.st_about_us to R.id.aboutFragment,
            R.id.st_mine_web to R.id.mineWebFragment, R.id.st_collect to R.id.collectFragment,
            R.id.st_connect_off to R.id.feedbackFragment, R.id.tv_user_id to R.id.mineInfoFragment,
            R.id.tv_code to R.id.vipMyCodeFragment, R.id.tv_recode to R.id.vipCodeRecordFragment,
            R.id.tv_e to R.id.vip2Fragment, R.id.iv_mine_qr_scan to R.id.scanFragment,
        )
        for ((row, dest) in rows) {
            tap(row, dest)
            back()
        }
    }

    @Test
    fun aboutShowsAppInfoCopiesEmailAndOpensPages() {
        mine()
        tap(R.id.st_about_us, R.id.aboutFragment)
        // Version name and app name come from the app's own info.
        assertEquals("Version:1.0.0" to "XQ", text(R.id.tv_version_name) to text(R.id.tv_app_name))
        assertEquals(R.mipmap.ic_launcher, res(R.id.iv_app_logo))
        assertTrue(view<View>(R.id.st_connect_cus).isShown)
        val email = "service@xq.example.com"
        assertEquals(email, view<SettingItemView>(R.id.st_connect_us).contentView.text)
        view<View>(R.id.st_connect_us).performClick()
        assertEquals(email to copied, clip() to toast())
        val pages = mapOf(
            R.id.st_privacy_setting to ("https://xq.example.com/h5/privacy.html" to "隐私政策"),
            R.id.st_user_agreement to ("https://xq.example.com/h5/agreement.html" to "用户协议"),
            R.id.st_connect_cus to ("https://tb.53kf.com/code/client/YOUR_53KF_CLIENT_ID/1" to "在线客服"),
        )
        for ((row, target) in pages) {
            tap(row, R.id.webPageFragment)
            assertEquals(target.first, shadowOf(view<WebView>(R.id.web_view)).lastLoadedUrl)
            assertEquals(target.second, view<Toolbar>(R.id.toolbar).title)
            back()
        }
        tap(R.id.st_anti, R.id.antiFragment)
        assertEquals("防骗指南", view<Toolbar>(R.id.toolbar).title)
        back()
        // Setting the channel code in the package's meta-data hides the customer-service row; the
        // About page is left and opened again so it reads the new value.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("JOLN_CHANNEL_CODE", "3")
        back()
        tap(R.id.st_about_us, R.id.aboutFragment)
        assertEquals(View.GONE, view<View>(R.id.st_connect_cus).visibility)
    }

    @Test
    fun qrCodeCarriesUserLinkInviteAndGroupRoom() {
        qrPage()
        // The personal link carries action=user and the user's id.
        assertEquals("${link}user&chatId=$me", qr())
        assertEquals("小青" to "打开XQ扫一扫，加我为好友", text(R.id.tv_user_name) to text(R.id.tv_scan_tips))
        qrPage(invite = "100002")
        assertEquals("${link}user&chatId=$me&inviteUserId=100002", qr())
        qrPage(true, "a1b2c3d4", "青友群")
        // The group code carries the room id "5f1e0c2a", not the jid passed to the page, and the
        // id row copies that same id.
        assertEquals("${link}group&chatId=5f1e0c2a", qr())
        assertEquals("青友群" to "群ID：5f1e0c2a", text(R.id.tv_user_name) to text(R.id.tv_group_id))
        view<View>(R.id.tv_group_id).performClick()
        assertEquals("5f1e0c2a" to copied, clip() to toast())
    }

    /** The user answers the permission request the host recorded, as the system's permission screen does. */
    private fun answer(granted: Boolean) {
        // The permission request shows up as the next started activity, and its extras list the
        // requested names.
        val request = shadowOf(activity).nextStartedActivity
        val namesExtra = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        val names = request.getStringArrayExtra(namesExtra)!!
        if (granted) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        // One result per requested name, all granted or all denied.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(namesExtra, names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        idle()
    }

    @Test
    fun qrSaveAndShareGoOnOnceTheUserAllows() {
        qrPage()
        val resolver = shadowOf(app.contentResolver)
        view<View>(R.id.ll_save).performClick()
        // Saving asks only for READ_MEDIA_IMAGES; after a denial, nothing is inserted into the
        // content resolver.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answer(false)
        assertTrue(resolver.insertStatements.isEmpty())
        Thread.sleep(650) // safeClick drops a second tap within 600 ms
        view<View>(R.id.ll_save).performClick()
        answer(true)
        assertEquals("保存成功", toast())
        // Once allowed, exactly one PNG is inserted into the external images collection.
        val saved = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "image/png", saved.uri to saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // Revoking the permission makes sharing ask again, so answer(true) has a request to reply
        // to.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        view<View>(R.id.ll_share).performClick()
        answer(true)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Sharing inserts a second image and sends FileUtils.shareUri as the stream; the bytes
        // behind that uri decode to the same personal link.
        assertEquals(2, resolver.insertStatements.size)
        assertEquals(FileUtils.shareUri!!, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val png = app.contentResolver.openInputStream(FileUtils.shareUri!!)!!.use { it.readBytes() }
        assertEquals("${link}user&chatId=$me", qr(BitmapFactory.decodeByteArray(png, 0, png.size)))
        // below Android 11, with the storage permissions granted, the gallery's uri is shared too
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 28 only around the click and restored right after it, because the
        // chooser starts inside the click.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Waits out the 600 ms safeClick window left by the previous share tap.
        Thread.sleep(650)
        view<View>(R.id.ll_share).performClick()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        val old = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(FileUtils.shareUri!!, old.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
