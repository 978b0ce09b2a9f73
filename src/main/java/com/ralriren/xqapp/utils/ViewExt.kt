package com.ralriren.xqapp.utils

import android.view.View
import com.ralriren.xqapp.R

/**
 * Sets the time a view's taps must keep between them; clickEnable tells whether a tap may go on.
 */
fun View.setTriggerDelay(delay: Long) {
    setTag(R.id.trigger_delay_key, delay)
}

/**
 * True when the view's trigger delay (600 ms unless set) has passed since the last allowed tap.
 */
fun View.clickEnable(): Boolean {
    val now = System.currentTimeMillis()
    val last = getTag(R.id.trigger_last_time_key) as Long? ?: 0L
    val delay = getTag(R.id.trigger_delay_key) as Long? ?: 600L
    if (now - last < delay) return false
    setTag(R.id.trigger_last_time_key, now)
    return true
}

/**
 * A click listener that drops taps coming faster than the view's trigger delay.
 */
fun <T : View> T.safeClick(block: (T) -> Unit) {
    setOnClickListener { if (clickEnable()) block(this) }
}
