/*
 * Walks an RtspClient through scripted server replies and checks the exact request text it writes
 * to out. client builds a client whose listener records termination and playback start, and sends
 * OPTIONS so that the next request uses CSeq 1. feed resets out, runs kind 18 on one message and
 * returns what the client wrote in answer. The tests cover the full OPTIONS, DESCRIBE, SETUP, PLAY
 * exchange with keep-alive, Basic and Digest authentication, redirects, failure endings and
 * requests sent by the server.
 */
package rtsp

import android.net.Uri
import app.dispatch.RunnableTask
import collect.FrozenMap
import collect.ImmutableSeq
import com.google.android.gms.internal.ads.RtspPlaybackException
import holders.Holder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RtspTest {
    /**
     * Holds everything the client writes. feed resets it, so each returned string holds only the
     * client's answer to one message.
     */
    private val out = ByteArrayOutputStream()
    /**
     * Set by onSessionTerminated. assertEnded reads it, and unauthorized clears it before reusing
     * the field.
     */
    private var ended: Pair<String, Throwable?>? = null
    private var started: Any? = null
    private lateinit var c: RtspClient
    /**
     * The client sends this Transport header on each SETUP, and the scripted server echoes it
     * back.
     */
    private val tr = "Transport: RTP/AVP;unicast;client_port=50000-50001"
    private val desc = "DESCRIBE rtsp://h/s RTSP/1.0\r\nCSeq: "

    /** A client that has sent OPTIONS (CSeq 0). */
    private fun client(uri: String) {
        c = RtspClient(Uri.parse(uri), "ua", object : RtspClient.Listener {
            override fun onSessionTerminated(message: String, cause: Throwable?) {
                ended = message to cause
            }

            override fun onPlaybackStarted(startPositionMs: Long, trackTimings: ImmutableSeq<RtpInfoParser.TrackTiming>) {
                started = startPositionMs to trackTimings
            }
        }, out)
        // Kind 4 with no body and an empty header map builds the OPTIONS request, as exchange
        // checks. Sending it consumes CSeq 0.
        c.messageSender.sendRequest(c.messageSender.buildRequest(4, null, FrozenMap.fromEntries(0, arrayOf(), null), c.uri))
    }

    /** Feeds one message to kind 18; returns what was written. */
    private fun feed(vararg lines: String): String {
        out.reset()
        // The Holder carries the client in its third slot, and kind 18 parses the lines as one
        // whole message.
        RunnableTask(18, Holder(0, null, c), ImmutableSeq.copyOf(lines.toList())).run()
        return out.toString()
    }

    /**
     * The trailing empty string ends the header block.
     */
    private fun ok(cseq: Int, vararg h: String) = feed("RTSP/1.0 200 OK", "CSeq: $cseq", *h, "")

    /**
     * The body declares a video track and an audio track with controls trackID=1 and trackID=2.
     * These drive two SETUPs in that order.
     */
    private fun sdp(cseq: Int) =
        feed("RTSP/1.0 200 OK", "CSeq: $cseq", "", "v=0", "m=video 0 RTP/AVP 96", "a=control:trackID=1", "m=audio 0 RTP/AVP 97", "a=control:trackID=2")

    private fun assertEnded(message: String, cause: Class<*>?) {
        assertEquals(message, ended!!.first)
        // Compares the cause's class, so a null expectation means the session ended without a
        // cause.
        assertEquals(cause, ended!!.second?.javaClass)
    }

    @Test
    fun exchange() {
        client("rtsp://h/s")
        assertEquals("OPTIONS rtsp://h/s RTSP/1.0\r\nCSeq: 0\r\nUser-Agent: ua\r\n\r\n", out.toString())
        // Because the OPTIONS reply lists DESCRIBE in Public, the client goes on with DESCRIBE at
        // CSeq 1.
        assertEquals(desc + "1\r\nUser-Agent: ua\r\nAccept: application/sdp\r\n\r\n", ok(0, "Public: OPTIONS, DESCRIBE, SETUP, PLAY"))
        assertEquals("SETUP rtsp://h/s/trackID=1 RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: ua\r\n$tr\r\n\r\n", sdp(1))
        val s = "User-Agent: ua\r\nSession: abc\r\n"
        // The session id is kept without its timeout part and sent on every later request.
        assertEquals("SETUP rtsp://h/s/trackID=2 RTSP/1.0\r\nCSeq: 3\r\n$s$tr\r\n\r\n", ok(2, "Session: abc;timeout=30", tr))
        assertEquals("PLAY rtsp://h/s RTSP/1.0\r\nCSeq: 4\r\n${s}Range: npt=0.000-\r\n\r\n", ok(3, "Session: abc;timeout=30", tr))
        // The PLAY reply triggers no further request. Range npt=2.5 becomes 2500 ms, and the
        // relative url trackID=1 resolves against the base URI.
        assertEquals("", ok(4, "Range: npt=2.5-", "RTP-Info: url=trackID=1;seq=7;rtptime=900"))
        assertEquals(2500L to listOf(RtpInfoParser.TrackTiming(Uri.parse("rtsp://h/s/trackID=1"), 7, 900)), started)
        assertEquals(2, c.state)
        out.reset()
        // With timeout=30, the keep-alive is due 15 seconds later. Nothing is sent after 14
        // seconds, and an OPTIONS with CSeq 5 goes out after one more.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS)
        assertEquals("", out.toString())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("OPTIONS rtsp://h/s RTSP/1.0\r\nCSeq: 5\r\n$s\r\n", out.toString())
        assertEquals("", ok(5))
    }

    @Test
    fun unauthorized() {
        val basic = "WWW-Authenticate: Basic realm=\"r\""
        client("rtsp://u:p@h/s")
        ok(0)
        // After a 401 with a Basic challenge, credentials from the URI are sent and DESCRIBE is
        // retried with CSeq 2.
        assertEquals(desc + "2\r\nUser-Agent: ua\r\nAuthorization: Basic dTpw\r\nAccept: application/sdp\r\n\r\n", feed("RTSP/1.0 401 Unauthorized", "CSeq: 1", basic, ""))
        // A second 401 after credentials were already sent ends the session instead of retrying.
        assertEquals("", feed("RTSP/1.0 401 Unauthorized", "CSeq: 2", basic, ""))
        assertEnded("DESCRIBE 401", RtspPlaybackException::class.java)
        client("rtsp://u:p@h/s")
        ok(0)
        // When both challenges are offered, the client answers with Digest. The uri field omits
        // the user info, and the response hash is checked as an opaque value.
        assertTrue(feed("RTSP/1.0 401 Unauthorized", "CSeq: 1", basic, "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\"", "").contains(
            "Authorization: Digest username=\"u\", realm=\"r\", nonce=\"n\", uri=\"rtsp://h/s\", response=\"607d88858b86ffea4761dc877df0f9a6\"\r\n"))
        ended = null
        client("rtsp://h/s")
        ok(0)
        // Without credentials in the URI, the first 401 ends the session.
        assertEquals("", feed("RTSP/1.0 401 Unauthorized", "CSeq: 1", basic, ""))
        assertEnded("DESCRIBE 401", RtspPlaybackException::class.java)
    }

    @Test
    fun sessionEnds() {
        client("rtsp://h/s")
        // If Public lacks DESCRIBE, the session ends with no cause and no request is written.
        assertEquals("", ok(0, "Public: OPTIONS, PLAY"))
        assertEnded("DESCRIBE not supported.", null)
        client("rtsp://h/s")
        ok(0)
        feed("RTSP/1.0 404 Not Found", "CSeq: 1", "")
        assertEnded("DESCRIBE 404", RtspPlaybackException::class.java)
        client("rtsp://u:p@h/s")
        ok(0)
        // The 302 moves DESCRIBE to the Location host at the next CSeq, and the user info from
        // Location replaces the stored credentials.
        assertEquals("DESCRIBE rtsp://h2/s2 RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: ua\r\nAccept: application/sdp\r\n\r\n",
            feed("RTSP/1.0 302 Found", "CSeq: 1", "Location: rtsp://x:y@h2/s2", ""))
        assertEquals("x" to "y", c.credentials)
        feed("RTSP/1.0 301 Moved Permanently", "CSeq: 2", "")
        // A redirect without a Location ends the session with no cause.
        assertEnded("Redirection without new location.", null)
        client("rtsp://h/s")
        ok(0)
        sdp(1)
        feed("RTSP/1.0 461 Unsupported Transport", "CSeq: 2", "")
        // A 461 on SETUP ends the session with UnsupportedTransportException rather than
        // RtspPlaybackException.
        assertEnded("SETUP 461", UnsupportedTransportException::class.java)
    }

    @Test
    fun serverRequestAndWriteErrors() {
        client("rtsp://h/s")
        c.sessionId = "abc"
        // An unsupported server method gets 405, echoing CSeq 9 and the session id. The client's
        // own counter then moves past it to 10.
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 9\r\nUser-Agent: ua\r\nSession: abc\r\n\r\n", feed("GET_PARAMETER rtsp://h/s RTSP/1.0", "CSeq: 9", ""))
        assertEquals(10, c.messageSender.nextCseq)
        // A lower CSeq from the server leaves the counter at 10, so it never moves back.
        feed("OPTIONS * RTSP/1.0", "CSeq: 3", "")
        assertEquals(10, c.messageSender.nextCseq)
        val broken = object : OutputStream() {
            override fun write(b: Int) = throw IOException()
        }
        // An IOException on write must not escape run, because the test passes only if run
        // returns.
        RunnableTask(MessageSender(c, broken), "A".toByteArray(), listOf("A")).run()
    }
}
