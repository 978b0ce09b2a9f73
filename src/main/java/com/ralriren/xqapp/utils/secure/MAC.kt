package com.ralriren.xqapp.utils.secure

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object MAC {
    /** HmacMD5 of the data under the key, in Base64. */
    fun encodeBase64(data: ByteArray, key: ByteArray): String {
        val mac = Mac.getInstance("HmacMD5")
        mac.init(SecretKeySpec(key, "HmacMD5"))
        return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP)
    }
}
