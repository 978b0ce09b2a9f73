// Stand-in for the app's login screen (not part of the first commit), used by the README start
// command and the tests: it signs a seeded account in on the server and keeps the session where
// the app reads it, then loads the contacts and groups as a login would.
package com.ralriren.xqapp.stub

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ralriren.xqapp.bean.AttentionUser
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.db.bean.User
import com.ralriren.xqapp.db.dao.FriendDao
import com.ralriren.xqapp.db.dao.UserDao
import com.ralriren.xqapp.im.entity.MucRoom
import com.ralriren.xqapp.net.Api
import com.ralriren.xqapp.sp.UserSp
import com.ralriren.xqapp.utils.secure.LoginPassword

object SignIn {
    /** Signs in on the server at apiUrl; returns the user id, or null when refused. */
    fun signIn(apiUrl: String, account: String, password: String): String? {
        SPUtils.getInstance().put("apiUrl", apiUrl)
        val params = mapOf("account" to account, "password" to LoginPassword.md5(LoginPassword.encode(password)))
        val login = Api.call<JsonObject>("/user/login", Api.form(params), JsonObject::class.java).data ?: return null
        val userId = login["userId"].asString
        UserSp.getInstance(Utils.getApp()).saveSession(userId, login["access_token"].asString)
        SPUtils.getInstance().put("avatarThumbHead", login["avatarThumbHead"].asString)
        UserDao.getInstance().saveUser(Api.gson.fromJson(login["user"], User::class.java))
        val friends = Api.call<List<AttentionUser>>("/friends/list", Api.form(emptyMap()), object : TypeToken<List<AttentionUser>>() {}.type)
        friends.data?.forEach {
            FriendDao.getInstance().createOrUpdateFriend(Friend().apply {
                ownerId = userId
                this.userId = it.toUserId
                nickName = it.toNickName
                remarkName = it.remarkName
                status = it.status
                chatRecordTimeOut = it.chatRecordTimeOut
            })
        }
        val rooms = Api.call<List<MucRoom>>("/room/list", Api.form(emptyMap()), object : TypeToken<List<MucRoom>>() {}.type)
        rooms.data?.forEach {
            FriendDao.getInstance().createOrUpdateFriend(Friend().apply {
                ownerId = userId
                this.userId = it.jid
                roomId = it.id
                roomFlag = 1
                nickName = it.name
                status = 2
                chatRecordTimeOut = it.chatRecordTimeOut
            })
        }
        return userId
    }
}
