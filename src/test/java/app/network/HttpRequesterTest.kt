/*
 * Checks that HttpRequester.post reports a reply whose body ends before its declared length
 * through onError and never through onSuccess.
 */
package app.network

import app.StandIn
import app.StandIn.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class HttpRequesterTest {

    @Test
    fun aReplyCutOffInItsBodyReachesTheListenerAsAnError() {
        StandIn.online()
        // Port 0 takes any free loopback port, with a backlog of one. A raw socket lets the reply
        // be cut short in a way an ordinary HTTP server would not allow.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader()
                // Reads request header lines up to the blank line, so the reply is written only
                // after the whole request head has arrived.
                while (request.readLine().isNotEmpty()) Unit
                // Content-Length promises 100 bytes, but only the 10 body bytes {"rtnCode" follow
                // before the socket closes.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"rtnCode\"".toByteArray())
            }
        }
        val replies = mutableListOf<String>()
        HttpRequester.post(mapOf(), "http://localhost:${server.localPort}/", object : ResultCallback {
            override fun onSuccess(resp: String) { replies += "success" }
            override fun onError(msg: String) { replies += "error" }
        })
        await { replies.isNotEmpty() }

        assertEquals(listOf("error"), replies)
        server.close()
    }
}
