package com.ralriren.xqapp.wxapi

import com.google.gson.annotations.SerializedName

/** A WeChat order as the server signs it for the app. */
class WechatPayModel {
    var appid: String? = null
    var partnerid: String? = null
    var prepayid: String? = null
    @SerializedName("package")
    var packageValue: String? = null
    var noncestr: String? = null
    var timestamp: String? = null
    var sign: String? = null
}
