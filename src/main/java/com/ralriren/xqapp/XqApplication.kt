/*
 * Initialises the utility library with the application context at process start.
 */
package com.ralriren.xqapp

import android.app.Application
import com.blankj.utilcode.util.Utils

class XqApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any component, so later Utils.getApp() calls, such as the one in
        // DatabaseHelper, have a context.
        Utils.init(this)
    }
}
