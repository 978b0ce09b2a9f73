package com.ralriren.xqapp

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.ralriren.xqapp.db.DatabaseHelper
import com.ralriren.xqapp.event.ChannelTools
import com.ralriren.xqapp.im.CoreManager
import com.ralriren.xqapp.stub.StartApp
import com.ralriren.xqapp.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Starts the stub server, then signs in and launches the app as the README start command does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val me = "100001"

    @Before
    fun launch() {
        resetStatics()
        server = StubServer.start(0)
        controller = StartApp.launch(server)
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        server.stop()
    }

    val nav: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController

    val page: Fragment
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    companion object {
        /** Each test starts with a new database and IM connection, as a new app process would. */
        fun resetStatics() {
            DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            CoreManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            (ChannelTools::class.java.getDeclaredField("handlers").apply { isAccessible = true }.get(ChannelTools) as MutableList<*>).clear()
        }
    }

    /** A view of the page shown, else of the activity. */
    fun <T : View> view(id: Int): T = (page.view?.findViewById<T>(id) ?: activity.findViewById<T>(id))!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (server calls run on other threads). */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in time")
            Thread.sleep(10)
        }
    }

    /** The latest toast's text, made by makeText or (utilcodex ToastUtils) shown in its own view. */
    fun toast(): String? = ShadowToast.getLatestToast()?.let { t ->
        ShadowToast.getTextOfLatestToast()?.takeIf { it.isNotEmpty() } ?: t.view?.let { first(it, TextView::class.java)?.text?.toString() }
    }

    /** The first view of that type under root, depth first. */
    fun <T : View> first(root: View, type: Class<T>): T? = if (type.isInstance(root)) type.cast(root)
    else (root as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { first(group.getChildAt(it), type) } }

    /** The first view under root showing that text. */
    fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }
}
