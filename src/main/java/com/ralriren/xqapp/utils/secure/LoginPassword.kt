package com.ralriren.xqapp.utils.secure

/** A login password as sent to the server: md5(encode(password)). */
object LoginPassword {
    /** The password's MD5 in hex, which is what the server keeps. */
    fun encode(password: String): String = MD5.encryptHex(password)

    fun md5(text: String): String = MD5.encryptHex(text)
}
