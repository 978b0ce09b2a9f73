package com.ralriren.xqapp.bean

/** The benefit texts of a plain user and of a VIP. */
class VipEquity {
    var userBenefits: List<String> = emptyList()
    var vipBenefits: List<String> = emptyList()
}
