package com.ralriren.xqapp.bean

/** The VIP codes of one type (months) a user holds. */
class MyCode {
    var type: Int = 0
    var count: Int = 0
}
