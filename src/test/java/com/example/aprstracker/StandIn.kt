package com.example.aprstracker

import android.os.Looper
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs stubs/AprsStandIn.java as a child process on free loopback ports for each test, points the
 * app at it and clears the app's global state around the test.
 */
class StandIn(private vararg val release: String) : ExternalResource() {
    private lateinit var process: Process
    var tcp = 0
    var http = 0

    override fun before() {
        // Clears state first as well, in case an earlier test ended without its after().
        resetApp()
        process = ProcessBuilder(
            listOf(ProcessHandle.current().info().command().get(), "stubs/AprsStandIn.java", "0", "0") + release)
            .redirectErrorStream(true).start()
        val words = process.inputStream.bufferedReader().readLine().split(" ")
        tcp = words[3].toInt(); http = words[5].toInt()
        AprsNet.host = "127.0.0.1"; AprsNet.port = tcp
        StationApi.baseUrl = "http://127.0.0.1:$http"
    }

    /**
     * Resetting first disconnects the app before the server goes away.
     */
    override fun after() { resetApp(); stop() }

    fun stop() { process.destroy(); process.waitFor() }
}

/** Another APRS-IS client of the stand-in: logs in and queues each line relayed to it. */
class Peer(standIn: StandIn, call: String, pass: Int, filter: String = "") : AutoCloseable {
    private val socket = Socket("127.0.0.1", standIn.tcp)
    private val out = socket.getOutputStream().bufferedWriter()
    private val lines = LinkedBlockingQueue<String>()

    init {
        val input = socket.getInputStream().bufferedReader()
        // Skips the banner.
        input.readLine()
        send("user $call pass $pass vers test 1 $filter")
        // Skips the logresp reply. Both lines are read before the reader thread starts, so next()
        // only ever sees relayed lines.
        input.readLine()
        // readLine returns null once the socket closes, which ends the loop. runCatching swallows
        // the exception raised by close().
        thread(isDaemon = true) { runCatching { while (true) lines.add(input.readLine() ?: break) } }
    }

    fun send(line: String) { out.write(line + "\r\n"); out.flush() }

    /** The next relayed line that [match]es, or null after 10 s. */
    fun next(match: (String) -> Boolean = { true }): String? {
        while (true) { val l = lines.poll(10, TimeUnit.SECONDS) ?: return null; if (match(l)) return l }
    }

    override fun close() = socket.close()
}

/** Runs the main looper until [cond] holds; fails after 15 s. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        // Running the main looper on each pass lets state changes posted from network threads land
        // before cond is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** Ends the connection and clears what the last test left in the app's global state. */
fun resetApp() {
    AprsNet.stop()
    // Gives the network thread time to finish before its state is cleared.
    Thread.sleep(200)
    shadowOf(Looper.getMainLooper()).idle()
    AprsState.stations.clear(); AprsState.messages.clear(); AprsState.myTrack.clear()
    AprsState.myLat = null; AprsState.myLon = null; AprsState.status = "Idle"; AprsState.apiStatus = ""
    AprsState.connected = false; AuthState.verified = false
    // Lets Compose's main-thread dispatcher run the state changes now: Robolectric drops what is
    // still queued when the test ends, which would leave that dispatcher stuck for the next test.
    shadowOf(Looper.getMainLooper()).idle()
}
