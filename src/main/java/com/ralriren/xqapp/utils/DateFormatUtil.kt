package com.ralriren.xqapp.utils

import com.ralriren.xqapp.R

/**
 * Message expiry in days and its label: -1 (or 0) permanent, 0.04 one hour, then 1, 7, 30, 90
 * and 365 days.
 */
object DateFormatUtil {
    private val days = listOf(-1.0, 0.04, 1.0, 7.0, 30.0, 90.0, 365.0)
    private val labels = listOf(
        R.string.permanent, R.string.one_hour, R.string.one_day, R.string.one_week,
        R.string.one_month, R.string.one_season, R.string.one_year
    )

    fun timeStr(overTime: Double): String =
        toStringValue(labels[days.indexOf(if (overTime == 0.0) -1.0 else overTime).coerceAtLeast(0)])

    fun getOverTime(label: String): Double =
        days[labels.indexOfFirst { toStringValue(it) == label }.coerceAtLeast(0)]
}
