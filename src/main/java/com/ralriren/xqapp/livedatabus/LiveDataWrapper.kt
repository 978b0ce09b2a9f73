package com.ralriren.xqapp.livedatabus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * The live data of one LiveDataBus key. An observer hears only the values set after it began
 * observing. It takes T in, so a key read without a type argument (a LiveDataWrapper of Any?)
 * can be held as the wrapper of the type its posts have.
 */
open class LiveDataWrapper<in T> : MutableLiveData<@UnsafeVariance T>() {
    private var version = 0

    override fun setValue(value: @UnsafeVariance T) {
        version++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in @UnsafeVariance T>) {
        val start = version
        super.observe(owner) { if (version > start) observer.onChanged(it) }
    }
}
