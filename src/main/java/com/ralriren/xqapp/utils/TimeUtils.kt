package com.ralriren.xqapp.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    /** Now, in milliseconds. */
    @JvmStatic
    fun sk_time_current_time(): Long = System.currentTimeMillis()

    /** A time in milliseconds as its date, e.g. "2026-12-16". */
    @JvmStatic
    fun s_long_2_str2(time: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(time))
}
