package com.ralriren.xqapp.permissions

import android.app.Activity
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionInterceptor
import com.ralriren.xqapp.utils.showToast

/** Tells the user why the permissions are wanted before the system asks for them. */
class PermissionInterceptor(private val reason: String) : OnPermissionInterceptor {
    override fun launchPermissionRequest(activity: Activity, permissions: List<String>, callback: OnPermissionCallback) {
        reason.showToast()
        super.launchPermissionRequest(activity, permissions, callback)
    }
}
