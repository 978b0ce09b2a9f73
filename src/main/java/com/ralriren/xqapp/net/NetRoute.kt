package com.ralriren.xqapp.net

/**
 * Routes: the h5 pages (after config.h5Url) and the API (after config.apiUrl). Every API call is
 * a form POST with access_token and answers {"resultCode": 1 on success, "resultMsg", "data"}.
 */
object NetRoute {
    const val user_privacy_url = "privacy.html"
    const val user_note_url = "agreement.html"
    const val user_vip_url = "vip.html"

    const val USER_GET = "/user/get"
    const val USER_REGISTER_CODE = "/user/registerCode"
    const val VIP_GOODS = "/vip/goods"
    const val VIP_EQUITY = "/vip/equity"
    const val VIP_BUY = "/vip/buy"
    const val VIP_ACCOUNT = "/vip/account"
    const val VIP_ACTIVATION = "/vip/activation"
    const val FRIENDS_GET = "/friends/get"
    const val FRIENDS_ADD = "/friends/add"
    const val FRIENDS_AGREE = "/friends/agree"
    const val FRIENDS_DELETE = "/friends/delete"
    const val FRIENDS_REMARK = "/friends/remark"
    const val FRIENDS_BLACKLIST = "/friends/blacklist"
    const val FRIENDS_CLEAR_MSG = "/friends/clearMsg"
    const val FRIENDS_TOP_NOTIFY = "/friends/topOrNotify"
    const val FRIENDS_UPDATE = "/friends/update"
    const val ROOM_GET = "/room/get"
    const val ROOM_UPDATE = "/room/update"
    const val ROOM_DELETE = "/room/delete"
    const val UPLOAD = "/upload"
    const val IM_SEND = "/im/send"
    const val IM_EXIT_ROOM = "/im/exitRoom"
}
