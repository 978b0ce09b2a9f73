package com.ralriren.xqapp.bean

/** The result map of an Alipay payment; result is its text, Alipay's memo when the result is empty (as on failure). */
class PayResult(raw: Map<String, String>?) {
    val resultStatus: String? = raw?.get("resultStatus")
    val result: String? = raw?.get("result")?.ifEmpty { null } ?: raw?.get("memo")
}
