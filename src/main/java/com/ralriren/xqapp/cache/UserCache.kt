package com.ralriren.xqapp.cache

import android.content.Context
import com.blankj.utilcode.util.Utils
import com.ralriren.xqapp.im.CoreManager
import com.ralriren.xqapp.sp.UserSp

/** The session as the pages read it: a view of UserSp and of the app's config. */
object UserCache {
    fun getUserId(context: Context): String = UserSp.getInstance(context).getUserId("")

    fun getUserAccessToken(context: Context): String = UserSp.getInstance(context).getAccessToken("")

    val website: String
        get() = CoreManager.getInstance(Utils.getApp()).config.website
}
