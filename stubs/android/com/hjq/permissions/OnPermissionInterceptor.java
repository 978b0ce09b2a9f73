/*
 * Stand-in for the XXPermissions library (not served by Maven Central): what runs before the
 * system is asked for permissions.
 */
package com.hjq.permissions;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.List;

public interface OnPermissionInterceptor {
    default void launchPermissionRequest(Activity activity, List<String> permissions) {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 1025);
    }
}
