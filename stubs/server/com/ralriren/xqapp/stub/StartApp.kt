// Start of the app for the README (not part of the first commit): Robolectric stands in for the
// Android host. It brings up the stub server, signs in, launches MainActivity, runs the message
// service the activity starts, and prints what the first screen and the Mine tab show.
package com.ralriren.xqapp.stub

import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.ralriren.xqapp.MainActivity
import com.ralriren.xqapp.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StubServer.start(0)
        val controller = launch(server)
        println("First screen:\n" + texts(controller.get().window.decorView).joinToString(" | "))
        controller.get().findViewById<View>(R.id.tv_tab_mine)!!.performClick()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        println("Mine tab:\n" + texts(controller.get().window.decorView).joinToString(" | "))
        controller.pause().stop().destroy()
        server.stop()
    }

    companion object {
        fun launch(server: StubServer, account: String = "xq001"): ActivityController<MainActivity> {
            SignIn.signIn(server.url(), account, "123456")
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedService
            started?.let {
                val service = Class.forName(it.component!!.className).asSubclass(Service::class.java)
                Robolectric.buildService(service, it).create().startCommand(0, 1)
            }
            shadowOf(Looper.getMainLooper()).idle()
            return controller
        }

        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
