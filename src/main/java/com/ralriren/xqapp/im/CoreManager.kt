package com.ralriren.xqapp.im

import android.content.Context
import com.blankj.utilcode.util.SPUtils
import com.ralriren.xqapp.R
import com.ralriren.xqapp.event.ChannelTools
import com.ralriren.xqapp.im.entity.ChatMessage
import com.ralriren.xqapp.im.entity.NewFriendMessage
import com.ralriren.xqapp.net.Api
import com.ralriren.xqapp.net.NetRoute
import java.util.concurrent.Executors

/**
 * The app's settings and its IM connection. Once connected (by RestartService), messages posted
 * on ChannelTools 8193 (chat) and 8194 (friend relation) go to the IM server; a friend-relation
 * message's acknowledgement comes back as 12289 with the same message, a failure as 12290.
 */
class CoreManager private constructor(context: Context) {

    class Config(private val context: Context) {
        val website: String get() = context.getString(R.string.config_website)
        val contactEmail: String get() = context.getString(R.string.config_contact_email)
        val h5Url: String get() = context.getString(R.string.config_h5_url)
        val apiUrl: String get() = SPUtils.getInstance().getString("apiUrl", context.getString(R.string.config_api_url))
    }

    val config = Config(context.applicationContext)
    private val sender = Executors.newSingleThreadExecutor()
    private val imHandler: (Int, Any?) -> Unit = { code, data ->
        if ((code == 8193 || code == 8194) && data is ChatMessage) sender.execute { send(data) }
    }

    fun connect() = ChannelTools.addHandler(imHandler)

    private fun send(message: ChatMessage) {
        val body = Api.form(mapOf("packet" to Api.gson.toJson(message)))
        val ack = Api.call<Map<String, String>>(NetRoute.IM_SEND, body, Map::class.java)
        if (message !is NewFriendMessage) return
        ChannelTools.postChannel(if (ack.success && ack.data?.get("packetId") == message.packetId) 12289 else 12290, message)
    }

    /** Leaves the group chat with that jid on the IM server. */
    fun exitMucChat(roomJid: String) {
        sender.execute { Api.call<Any>(NetRoute.IM_EXIT_ROOM, Api.form(mapOf("roomJid" to roomJid)), Any::class.java) }
    }

    companion object {
        @Volatile
        private var instance: CoreManager? = null

        @JvmStatic
        fun getInstance(context: Context): CoreManager =
            instance ?: synchronized(this) { instance ?: CoreManager(context).also { instance = it } }
    }
}
