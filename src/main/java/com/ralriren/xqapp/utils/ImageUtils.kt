/*
 * Builds avatar addresses and loads them into image views with Glide; every loader ends in the
 * path-taking loadAvatar, which ties Glide's cache entry to the id's update time from
 * UserAvatarDao.
 */
package com.ralriren.xqapp.utils

import android.content.Context
import android.widget.ImageView
import com.blankj.utilcode.util.SPUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.ralriren.xqapp.R
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.db.dao.UserAvatarDao
import com.ralriren.xqapp.enums.ImageLoadType
import java.io.File

/**
 * Avatars live on the server under "avatarThumbHead": a user's at <head>/<id % 10000>/<id>.jpg,
 * a group's at <head>/group/<jid>.jpg. The time UserAvatarDao keeps for an id marks a new upload.
 */
object ImageUtils {

    /**
     * The id must be numeric or toInt throws: "100002" gives 100002 % 10000 = 2, so
     * <head>/2/100002.jpg, and a null id gives <head>/0/.jpg.
     */
    fun avatarPath(userId: String?): String =
        SPUtils.getInstance().getString("avatarThumbHead") + File.separator +
            (userId ?: "0").toInt() % 10000 + File.separator + (userId ?: "") + ".jpg"

    fun loadAvatar(context: Context, userId: String, path: String, imageView: ImageView) {
        // The update time goes into the cache key, so a changed time makes Glide fetch the image
        // again instead of reusing its cached copy; the launcher icon shows while loading and on
        // failure.
        Glide.with(context).load(path)
            .signature(ObjectKey(UserAvatarDao.getInstance().getUpdateTime(userId)))
            .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)
            .into(imageView)
    }

    fun loadAvatar(context: Context, userId: String?, type: ImageLoadType, imageView: ImageView) {
        loadAvatar(context, userId ?: "", avatarPath(userId), imageView)
    }

    fun loadGroupAvatar(context: Context, friend: Friend?, imageView: ImageView) {
        val jid = friend?.userId ?: ""
        val path = SPUtils.getInstance().getString("avatarThumbHead") + "/group/" + jid + ".jpg"
        loadAvatar(context, jid, path, imageView)
    }
}

fun ImageView.loadAvatar(context: Context, userId: String?, type: ImageLoadType) =
    ImageUtils.loadAvatar(context, userId, type, this)
