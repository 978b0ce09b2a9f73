package com.ralriren.xqapp.im.entity

import java.io.Serializable

/**
 * A group as the server describes it: id is the server's room id, jid (also its userId) the
 * room's chat key, which is the userId of its local Friend row. talkTime above 0 mutes everyone;
 * chatRecordTimeOut is in days.
 */
class MucRoom : Serializable {
    var id: String = ""
    var jid: String = ""
    var userId: String = ""
    var name: String? = null
    var talkTime: Long = 0
    var isNeedVerify: Int = 0
    var allowUploadFile: Int = 0
    var allowModifyCard: Int = 0
    var isAttritionNotice: Int = 0
    var allowSendCard: Int = 0
    var chatRecordTimeOut: Double = 0.0
}
