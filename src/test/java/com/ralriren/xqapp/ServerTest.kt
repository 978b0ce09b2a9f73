/*
 * Runs the app's background parts under Robolectric against a fresh StubServer for each test,
 * signed in as xq001. A broadcast must start RestartService. After that, a friend message posted
 * on ChannelTools code 8194 must reach the server and be answered on the channel with 12289, or
 * with 12290 once the server is down. The other tests check a FriendViewModel call against
 * server.state, and check the service declared for the Honor push action.
 */
package com.ralriren.xqapp

import android.content.Intent
import com.ralriren.xqapp.broadcast.MyBroadcastReceiver
import com.ralriren.xqapp.event.ChannelTools
import com.ralriren.xqapp.im.RestartService
import com.ralriren.xqapp.im.entity.NewFriendMessage
import com.ralriren.xqapp.push.MyHonorMsgService
import com.ralriren.xqapp.stub.SignIn
import com.ralriren.xqapp.stub.StubServer
import com.ralriren.xqapp.viewmodel.FriendViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app against the stub server without a screen: receiver, message service, view models. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private lateinit var server: StubServer
    private val app get() = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        AppTest.resetStatics()
        server = StubServer.start(0)
        // SignIn stores this server's url, the session and the user's friends and rooms where the
        // app reads them. The tests then act as owner 100001.
        SignIn.signIn(server.url(), "xq001", "123456")
    }

    @After
    fun stop() = server.stop()

    @Test
    fun receiverStartsTheMessageServiceWhichSendsAndEchoes() {
        // The broadcast is aimed straight at the receiver but carries another action, so no
        // service may start.
        app.sendBroadcast(Intent("other.action").setClass(app, MyBroadcastReceiver::class.java))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        app.sendBroadcast(Intent("com.ralriren.xqapp.action.broadcasttest.startActivity").setPackage(app.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(RestartService::class.java.name, started.component!!.className)
        Robolectric.buildService(RestartService::class.java, started).create().startCommand(0, 1)
        val echoes = mutableListOf<Pair<Int, Any?>>()
        // Codes up to 12000, such as the 8194 posts, are not kept, so only the answers are
        // recorded.
        ChannelTools.addHandler { code, data -> if (code > 12000) echoes += code to data }
        val sent = NewFriendMessage().apply { ownerId = "100001"; userId = "100002"; setType(500) }
        ChannelTools.postChannel(8194, sent)
        awaitEcho(echoes)
        assertEquals(12289 to sent, echoes.single())
        assertEquals(sent.packetId, server.state.messages.single().packet["packetId"].asString)
        // With the server stopped, the next send is answered with 12290 instead of 12289.
        server.stop()
        ChannelTools.postChannel(8194, NewFriendMessage())
        awaitEcho(echoes, 2)
        assertEquals(12290, echoes[1].first)
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms in between, so it waits
     * about 5 seconds at most. It returns without failing, and the assertion after it then fails.
     */
    private fun awaitEcho(echoes: List<*>, count: Int = 1) {
        repeat(500) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (echoes.size >= count) return
            Thread.sleep(10)
        }
    }

    @Test
    fun viewModelCallsChangeServerStateOrCarryItsMessage() = runBlocking {
        val friends = FriendViewModel()
        assertTrue(friends.addRemark("100002", "老友").success)
        assertEquals("老友", server.state.rel("100001", "100002").remarkName)
        val refused = friends.agreeFriend("100001", "100003")
        assertFalse(refused.success)
        assertEquals("没有好友申请", refused.message)
    }

    @Test
    fun pushServiceIsRegisteredForThePushHost() {
        // single() fails on zero or on several matches, so exactly one service of this package
        // must declare the action.
        val found = app.packageManager.queryIntentServices(
            Intent("com.hihonor.push.action.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(MyHonorMsgService::class.java.name, found.single().serviceInfo.name)
    }
}
