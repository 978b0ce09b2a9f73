/*
 * Reads the installed package's versionName, or an empty string when that is null.
 */
package com.ralriren.xqapp.utils

import android.content.Context

object DeviceInfoUtil {
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
