package com.ralriren.xqapp.event

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * App-wide channel of (code, data) posts. Every handler gets each post on the main thread; pages
 * join through BaseFragment, the message service through its IM send path (8193 / 8194).
 */
object ChannelTools {
    private val handlers = CopyOnWriteArrayList<(Int, Any?) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun addHandler(handler: (Int, Any?) -> Unit) {
        if (!handlers.contains(handler)) handlers.add(handler)
    }

    fun removeHandler(handler: (Int, Any?) -> Unit) {
        handlers.remove(handler)
    }

    fun postChannel(code: Int, data: Any?) {
        main.post { handlers.forEach { it(code, data) } }
    }
}
