/*
 * Keeps one APRS-IS TCP session alive: start() runs a background thread that connects, logs in
 * with the callsign, passcode and current range filter, then feeds each received line into station
 * and message handling, reconnecting 10 seconds after any failure until stop() clears running.
 * Every outgoing line goes through writeLine, which works only once a login response has set
 * writer. Results reach AprsState and AuthState only through ui, which posts them to the main
 * thread. Sent messages get a session counter ID and are retried until a matching ack marks them
 * acked.
 */
package com.example.aprstracker

import android.os.Handler
import android.os.Looper
import java.io.BufferedWriter
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AprsIsClient(
    private val host: String,
    private val port: Int,
    private val myCall: String,      // may include an SSID
    private val passcode: Int,
) {
    @Volatile private var running = false
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: BufferedWriter? = null
    private val main = Handler(Looper.getMainLooper())
    private inline fun ui(crossinline block: () -> Unit) { main.post { block() } }

    /**
     * Also sent in each login line, so a change made while disconnected applies at the next
     * reconnect.
     */
    @Volatile private var filter = "r/3.80/102.00/600"

    // Outgoing message counter. Seeded with a random value (1..900) per client, then
    // sequential within the session; after 999 it wraps back to 1.
    private var msgCounter = (1..900).random()

    fun start() { running = true; Thread { loop() }.start() }
    fun stop() { running = false; try { socket?.close() } catch (_: Exception) {} }

    fun setFilterCenter(lat: Double, lon: Double) {
        // Radius is fixed at 150 and coordinates round to two decimals, so lat 3.8123, lon
        // 101.9987 gives "r/3.81/102.00/150".
        filter = String.format(Locale.US, "r/%.2f/%.2f/%d", lat, lon, 150)
        // Runs off the caller's thread because writing can block on the socket; if not logged in
        // the write returns false and is dropped.
        Thread { writeLine("#filter $filter") }.start()
    }

    private fun loop() {
        while (running) {
            try {
                val s = Socket().also { socket = it }
                // Connect gives up after 10 s; a server silent for 120 s makes readLine throw,
                // which ends this session and triggers a reconnect.
                s.connect(InetSocketAddress(host, port), 10_000); s.soTimeout = 120_000
                val r = s.getInputStream().bufferedReader()
                val w = s.getOutputStream().bufferedWriter()
                // Discards the server's greeting line before logging in.
                r.readLine()
                val login = "user $myCall pass $passcode vers APRSTracker 2.1 filter $filter"
                w.write(login + "\r\n"); w.flush()
                // Read up to 5 lines looking for the logresp line. If we never find one, treat the
                // connection as failed rather than silently assuming the login was accepted.
                var loginResp = ""
                for (i in 0 until 5) {
                    val line = r.readLine() ?: throw IOException("No login response")
                    if (line.contains("logresp")) { loginResp = line; break }
                }
                if (loginResp.isEmpty()) throw IOException("No login response")
                val verified = loginResp.contains(" verified")
                // Set only after a logresp line, so packets and filters are never written before
                // login completes.
                writer = w
                ui { AprsState.connected = true; AuthState.verified = verified
                     AprsState.status = if (verified) "Connected to $host" else "Connected to $host (receive only)" }
                while (running) {
                    val line = r.readLine() ?: break
                    if (line.startsWith("#")) continue
                    handleLine(line, 0)
                }
            } catch (e: Exception) {
                if (running) ui { AprsState.status = "Connection to $host lost (${e.message}). Retrying in 10 s..." }
            } finally {
                // Clearing writer first makes concurrent writeLine calls fail fast instead of
                // writing to a closing socket.
                writer = null; try { socket?.close() } catch (_: Exception) {}
                ui { AprsState.connected = false; AuthState.verified = false }
            }
            // Also reached when the server closes the stream normally, so every disconnect waits
            // 10 s before retrying.
            if (running) try { Thread.sleep(10_000) } catch (_: InterruptedException) {}
        }
    }

    /**
     * Serializes writes from the filter, position, message and ack threads so their lines never
     * interleave.
     */
    @Synchronized
    private fun writeLine(line: String): Boolean {
        val w = writer ?: return false
        return try { w.write(line + "\r\n"); w.flush(); true } catch (_: Exception) { false }
    }

    /** Sends a position packet now and shows the result in the status line. */
    fun sendPosition(packet: String, reason: String) {
        Thread {
            val ok = writeLine(packet)
            val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            ui {
                AprsState.status = if (ok)
                    "[$time] Sent to $host ($reason):\n$packet"
                else
                    "[$time] Not sent: not connected to $host"
            }
        }.start()
    }

    /**
     * Sends an APRS message to [to], then quietly retries up to 3 more times every 30 seconds
     * (~90 s total) until an ack with the matching message ID arrives (handleMessage flips
     * [ChatMessage.acked] on it). Stops early on ack, or silently after the 3rd retry — no error
     * UI here, retries are invisible to the user.
     */
    fun sendMessage(to: String, text: String) {
        val dest = to.trim().uppercase()
        // Strips the characters removed here and caps the text at 67 characters before the blank
        // check.
        val body = text.replace("|", "").replace("~", "").replace("{", "").take(67)
        if (dest.isEmpty() || body.isBlank()) return
        // At 999 the next ID is 1, otherwise it increments, e.g. 998 becomes 999.
        msgCounter = if (msgCounter >= 999) 1 else msgCounter + 1
        val id = msgCounter.toString()
        val packet = buildMessagePacket(myCall, dest, body, id)
        ui { AprsState.messages.add(ChatMessage(myCall, dest, body, id, false, System.currentTimeMillis())) }
        Thread {
            // At most four transmissions; the ack check runs before each, so a late ack still
            // stops the next send.
            for (n in 0..3) {
                if (isAcked(dest, id)) break      // ack already arrived — done retrying
                writeLine(packet)
                try { Thread.sleep(30_000) } catch (_: InterruptedException) { break }
            }
        }.start()
    }

    private fun isAcked(dest: String, id: String) =
        AprsState.messages.any { !it.incoming && it.to == dest && it.id == id && it.acked }

    private fun handleLine(line: String, depth: Int) {
        val p = splitPacket(line) ?: return
        if (p.payload.isEmpty()) return
        // Third-party packets carry a full inner packet after '}'; it is unwrapped at most twice
        // to bound recursion.
        if (p.payload[0] == '}') { if (depth < 2) handleLine(p.payload.substring(1), depth + 1); return }
        if (p.payload[0] == ':') { handleMessage(p.src, p.payload); return }
        val s = parseStation(p) ?: return
        // Our own echoed position is ignored, compared case-insensitively.
        if (s.name.equals(myCall, true)) return
        val now = System.currentTimeMillis()
        ui { AprsState.stations[s.name] = mergeStation(AprsState.stations[s.name], s.name, s.pos, s.via, now) }
    }

    private fun handleMessage(src: String, payload: String) {
        val msg = parseMessage(payload) ?: return
        // Addressee must exactly equal our uppercased call, SSID included.
        if (msg.addressee != myCall.uppercase()) return
        val text = msg.text
        if (text.startsWith("ack", true)) {
            // For "ack12}" this yields "12", matched against our sent messages to that sender.
            val ackId = text.substring(3).substringBefore('}').trim()
            ui {
                val idx = AprsState.messages.indexOfFirst {
                    !it.incoming && it.to.equals(src, true) && it.id == ackId
                }
                if (idx >= 0) AprsState.messages[idx] = AprsState.messages[idx].copy(acked = true)
            }
            return
        }
        if (text.startsWith("rej", true)) return
        val ackId = msg.id
        // The ack is written even for duplicates, so a sender that missed our earlier ack stops
        // retrying, while the message is stored only once.
        if (ackId != null) writeLine(buildAckPacket(myCall, src, ackId))
        ui {
            val dup = ackId != null && AprsState.messages.any { it.incoming && it.from == src && it.id == ackId }
            if (!dup) AprsState.messages.add(ChatMessage(src, myCall, text, ackId, true, System.currentTimeMillis()))
        }
    }
}
