/*
 * Robolectric tests for the network checks that LogUnityBridge offers to Unity: ICMP ping, trace
 * route, TCP connect, HTTP, TLS and DNS, each run against loopback or a reserved name. Each result
 * arrives twice, as an SDK log line caught by a custom log4j appender and as an OnLogCheckResult
 * line on standard output, and check waits until both agree. Setup and teardown add and remove the
 * appender and swap System.out.
 */
package com.lannorio.unity3dAndroid_lib

import com.dalvatra.lib.log.ILogger
import com.sun.net.httpserver.HttpServer
import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.spi.LoggingEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NetProbeTest {
    private val bridge = LogUnityBridge()
    /**
     * The SDK may log from other threads while check reads the list, so a copy-on-write list is
     * used.
     */
    private val sdkLog = CopyOnWriteArrayList<String>()
    private val unity = ByteArrayOutputStream()
    private val stdout = System.out
    /**
     * Counts requests so that each check gets its own id and matches only its own log line.
     */
    private var requests = 0

    @Before
    fun capture() {
        ILogger.customAppender("probeTest", object : AppenderSkeleton() {
            override fun append(event: LoggingEvent) { sdkLog += event.renderedMessage }
            override fun close() {}
            override fun requiresLayout() = false
        })
        System.setOut(PrintStream(object : OutputStream() {
            // Each byte is kept for matching and also passed on to the real standard output.
            override fun write(b: Int) { unity.write(b); stdout.write(b) }
        }, true))
    }

    @After
    fun restore() {
        System.setOut(stdout)
        ILogger.removeAppender("probeTest")
    }

    // Runs one check as Unity does; waits for its SDK log line (user and request id) and the same
    // result on OnLogCheckResult, and returns status and detail.
    private fun check(call: (String) -> Unit): Pair<Boolean, String> {
        val id = "req-${++requests}"
        call(id)
        // DOT_MATCHES_ALL lets the detail span several lines, as tool output can.
        val line = Regex("userId: $USER, requestId: $id, status: (\\w+), duration: (\\d+), detail: (.*)", RegexOption.DOT_MATCHES_ALL)
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            val m = sdkLog.firstNotNullOfOrNull { line.find(it) }
            if (m != null) {
                val (status, cost, detail) = m.destructured
                // A result counts only when Unity got the same status, duration and detail, so the
                // two outputs must agree.
                if (unity.toString().contains("OnLogCheckResult: status: $status, duration: $cost, detail: $detail\n")) {
                    return status.toBoolean() to detail
                }
            }
            // Gives up after 20 s with the request id in the failure message.
            assertTrue("no result for $id", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun pingAndTraceRouteReachLoopback() {
        // The detail must start with the ping summary for one packet sent and one received.
        val (ok, detail) = check { bridge.checkIcmp("127.0.0.1", 64, 1000, it, 1, USER) }
        assertTrue(detail, ok && detail.startsWith("1 packets transmitted, 1 received"))
        // Loopback is reached at the first hop, so the detail is hop 1 followed by the address.
        assertEquals(true to "1 127.0.0.1", check { bridge.checkTr("127.0.0.1", 64, 1000, it, 5, 1, USER) })
    }

    @Test
    fun tcpConnectsToAListeningPortAndGivesTheReasonForAClosedOne() {
        // The server closes when use ends, so the same port then refuses connections and the
        // detail is the exception's reason.
        val port = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            assertEquals(true to "connected 2/2",
                check { bridge.checkTcp("127.0.0.1", 64, 1000, it, server.localPort.toLong(), 2, USER) })
            server.localPort
        }
        assertEquals(false to "Connection refused",
            check { bridge.checkTcp("127.0.0.1", 64, 1000, it, port.toLong(), 1, USER) })
    }

    @Test
    fun httpAnswersWithTheStatusLine() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The server answers 204 with a length of -1, meaning no body, so the detail is just the
        // status line.
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            assertEquals(true to "HTTP/1.1 204 No Content",
                check { bridge.checkHttp("127.0.0.1", 64, 2000, it, server.address.port.toLong(), USER) })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun tlsReportsTheFailedHandshakeWithItsReason() {
        // The server has no certificate, so it refuses the handshake with an alert.
        SSLServerSocketFactory.getDefault().createServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) { runCatching { (server.accept() as SSLSocket).use { it.startHandshake() } } }
            val (ok, detail) = check { bridge.checkTls("127.0.0.1", 64, 2000, it, server.localPort.toLong(), USER) }
            assertFalse(ok)
            assertTrue(detail, detail.contains("alert", ignoreCase = true))
        }
    }

    @Test
    fun dnsGivesLocalhostsAddressAndFailsAnUnknownName() {
        // localhost must resolve to the IPv4 loopback address.
        assertEquals(true to "127.0.0.1", check { bridge.checkDns("localhost", 64, 1000, it, USER) })
        // The .invalid suffix is a reserved name that does not resolve, and the failure detail
        // names the host.
        val (ok, detail) = check { bridge.checkDns("no-such-host.invalid", 64, 1000, it, USER) }
        assertFalse(ok)
        assertTrue(detail, detail.contains("no-such-host.invalid"))
    }

    private companion object {
        const val USER = "player-1"
    }
}
