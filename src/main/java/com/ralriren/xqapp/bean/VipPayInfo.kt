package com.ralriren.xqapp.bean

/** A created order: payInfo is what the payment SDK of the chosen pay type takes. */
class VipPayInfo {
    var orderId: String? = null
    var payInfo: String? = null
}
