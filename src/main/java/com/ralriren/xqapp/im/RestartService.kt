package com.ralriren.xqapp.im

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The message service: keeps the IM connection of CoreManager up. */
class RestartService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CoreManager.getInstance(this).connect()
        return START_STICKY
    }
}
