/*
 * Keeps the session in the "user_sp" preferences file behind one lazily created instance. It holds
 * the application context, so the singleton keeps no activity alive.
 */
package com.ralriren.xqapp.sp

import android.content.Context

/** The signed-in session: user id and access token, kept in the app's preferences. */
class UserSp private constructor(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("user_sp", Context.MODE_PRIVATE)

    /**
     * The ?: default also covers a key whose stored value is null.
     */
    fun getUserId(default: String): String = sp.getString("userId", default) ?: default

    fun getAccessToken(default: String): String = sp.getString("accessToken", default) ?: default

    fun saveSession(userId: String, accessToken: String) {
        // Both keys are written in one edit. apply writes to disk in the background, while later
        // reads through sp see the new values at once.
        sp.edit().putString("userId", userId).putString("accessToken", accessToken).apply()
    }

    companion object {
        @Volatile
        private var instance: UserSp? = null

        @JvmStatic
        fun getInstance(context: Context): UserSp =
            instance ?: synchronized(this) { instance ?: UserSp(context).also { instance = it } }
    }
}
