package com.ralriren.xqapp.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.Utils
import java.math.BigDecimal
import java.math.RoundingMode

/** Shows the text as a short toast; safe to call from any thread. */
fun String.showToast() {
    val show = Runnable { Toast.makeText(Utils.getApp(), this, Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
}

fun Fragment.showToast(message: String) = message.showToast()

/** Reads a string through the application, so it works before a fragment is attached. */
fun toStringValue(id: Int): String = Utils.getApp().getString(id)

@JvmName("intToStringValue")
fun Int.toStringValue(): String = toStringValue(this)

fun toStringValueFormat(id: Int, vararg args: Any?): String = Utils.getApp().getString(id, *args)

fun Context.getAppColor(id: Int): Int = ContextCompat.getColor(this, id)

/** Two decimals, rounded half up: 30.0 gives "30.00". */
fun Double.roundDci2(): String = BigDecimal(this).setScale(2, RoundingMode.HALF_UP).toPlainString()

fun getDp(dp: Float): Int = SizeUtils.dp2px(dp)

fun getDp(dp: Int): Int = SizeUtils.dp2px(dp.toFloat())

fun getScreenWidth(): Int = ScreenUtils.getScreenWidth()

fun getStatusBarHeight(): Int = BarUtils.getStatusBarHeight()

/** The channel the app was shipped for: the JOLN_CHANNEL meta-data of the manifest. */
fun getJolnChannel(context: Context): String = metaData(context, "JOLN_CHANNEL")

/** The channel code the app was shipped with: the JOLN_CHANNEL_CODE meta-data of the manifest. */
fun getJolnChannelCode(): String = metaData(Utils.getApp(), "JOLN_CHANNEL_CODE")

private fun metaData(context: Context, key: String): String =
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.get(key)?.toString() ?: ""
