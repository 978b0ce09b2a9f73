package com.ralriren.xqapp.bean

/** The result map of an Alipay payment. */
class PayResult(raw: Map<String, String>?) {
    val resultStatus: String? = raw?.get("resultStatus")
    val result: String? = raw?.get("result")
}
