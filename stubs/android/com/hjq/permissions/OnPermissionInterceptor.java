/*
 * Stand-in for the XXPermissions library (not served by Maven Central): what runs before the
 * system is asked for permissions.
 */
package com.hjq.permissions;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.List;
import java.util.Map;

public interface OnPermissionInterceptor {
    /** Asks the host through the activity's result registry; the callback gets the user's answer when it arrives. */
    @SuppressWarnings("unchecked")
    default void launchPermissionRequest(Activity activity, List<String> permissions, OnPermissionCallback callback) {
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "permissions#" + System.nanoTime(), new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> answer) -> {
                    launcher[0].unregister();
                    XXPermissions.report(callback, permissions, permission -> Boolean.TRUE.equals(answer.get(permission)));
                });
        launcher[0].launch(permissions.toArray(new String[0]));
    }
}
