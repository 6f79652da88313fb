/*
 * Drives the messages tab against a Peer logged in to StandIn, which sees what the app sends and
 * answers it. The app is connected directly through AprsNet rather than through the UI. Each step
 * waits on the UI or on a line the peer receives, since sending, acking and receiving all cross
 * the StandIn server and its threads.
 */
package com.example.aprstracker

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesTabTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Counts nodes whose text contains s, so lines holding it among other text also count.
     */
    private fun count(s: String) = compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().size

    @Test fun sendReceiveAndAcks() {
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Messages").performClick()
        AprsNet.connect("N0CALL", 13023)
        waitFor("login") { AprsState.connected }
        Peer(standIn, "9M2PEER", 28602).use { peer ->
            compose.onNodeWithText("Message").performTextInput("no recipient")
            compose.onNodeWithContentDescription("Send").performClick()
            // With no recipient, pressing Send adds no message.
            assertEquals(0, AprsState.messages.size)

            // The lowercase recipient is expected to go out upper-cased and padded to nine
            // characters, which is how the peer's line is matched.
            compose.onNodeWithText("To (callsign)").performTextInput("9m2peer")
            // The "{" is expected to be dropped from the text, as it would start a message id.
            compose.onNodeWithText("Message").performTextInput("73 {from the tab")
            compose.onNodeWithContentDescription("Send").performClick()
            val sent = parseMessage(splitPacket(peer.next { ":9M2PEER  :" in it }!!)!!.payload)!!
            assertEquals("73 from the tab", sent.text)
            // The message is listed as not acked until the peer's ack returns with its id.
            compose.waitUntil(5_000) { count("not acked") == 1 }
            peer.send(buildAckPacket("9M2PEER", "N0CALL", sent.id!!))
            compose.waitUntil(15_000) { count("✓ acked") == 1 }

            // The same message with the same id arrives twice; the app acks each copy but is
            // expected to list it once.
            repeat(2) { peer.send(buildMessagePacket("9M2PEER", "N0CALL", "reply from peer", "9")) }
            repeat(2) { peer.next { "ack9" in it }!! }
            compose.waitUntil(15_000) { count("reply from peer") == 1 }
            // A pause and a second count make sure a late duplicate would have shown up.
            Thread.sleep(300)
            compose.waitForIdle()
            assertEquals(1, count("reply from peer"))
            assertEquals(1, count("9M2PEER → N0CALL"))
        }
    }
}
