package com.ralriren.xqapp.utils.secure

import java.security.MessageDigest

object MD5 {
    /** The MD5 digest of the text's UTF-8 bytes. */
    fun encrypt(text: String): ByteArray = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))

    /** The MD5 digest of the text as lower-case hex. */
    fun encryptHex(text: String): String = encrypt(text).joinToString("") { "%02x".format(it) }
}
