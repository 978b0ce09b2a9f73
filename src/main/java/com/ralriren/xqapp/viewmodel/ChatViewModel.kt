package com.ralriren.xqapp.viewmodel

import androidx.lifecycle.ViewModel
import com.ralriren.xqapp.im.entity.MucRoom
import com.ralriren.xqapp.net.Api
import com.ralriren.xqapp.net.NetRoute

/** Calls about groups. */
class ChatViewModel : ViewModel() {

    suspend fun getRoomInfo(roomId: String): Resource<MucRoom> = Api.post(NetRoute.ROOM_GET, mapOf("roomId" to roomId))

    /** Sets one room setting (a MucRoom field, "roomName", or "uploadImg" after a new avatar). */
    suspend fun updateRoomSetting(roomId: String, key: String, value: Any): Resource<Any> =
        Api.post(NetRoute.ROOM_UPDATE, mapOf("roomId" to roomId, "key" to key, "value" to value))

    suspend fun deleteRoom(roomId: String): Resource<Any> = Api.post(NetRoute.ROOM_DELETE, mapOf("roomId" to roomId))
}
