package com.ralriren.xqapp.livedatabus

/**
 * App-wide named live data: each key has one LiveDataWrapper, made on first use.
 */
class LiveDataBus private constructor() {
    private val bus = HashMap<String, LiveDataWrapper<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmName("withType")
    @Synchronized
    fun <T> with(key: String): LiveDataWrapper<T> =
        bus.getOrPut(key) { LiveDataWrapper<Any?>() } as LiveDataWrapper<T>

    fun with(key: String): LiveDataWrapper<Any?> = with<Any?>(key)

    companion object {
        @JvmField
        val instance = LiveDataBus()

        @JvmStatic
        fun getInstance() = instance
    }
}
