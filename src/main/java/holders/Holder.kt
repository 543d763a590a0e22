/*
 * Handles RTSP answers for the client held in second. A DESCRIBE answer adds the client's pending
 * track URIs and starts setup. A PAUSE answer moves the client's state from 2 to 1.
 */
package holders

import android.net.Uri
import rtsp.RtspClient
import rtsp.RtspHeaders
import util.Checks

/** A plain three-slot holder; as a kind-18 target, [second] is the RtspClient. */
class Holder(val kind: Int, val first: Any?, val second: Any?) {

    /** Queues the track URIs of a DESCRIBE answer ([response]: headers, SDP controls) and starts SETUP. */
    fun onDescribeResponse(response: Holder) {
        val c = second as RtspClient
        val base = (response.first as RtspHeaders).get("Content-Base")?.let(Uri::parse) ?: c.uri
        for (s in response.second as List<*>) {
            val u = Uri.parse(s as String)
            c.pendingTracks.add(if (s == "*") base else if (u.scheme != null) u else Uri.withAppendedPath(base, s))
        }
        if (c.pendingTracks.isEmpty()) {
            c.sessionListener.onSessionTerminated("No playable track.", null)
        } else {
            c.state = 0
            c.continueSetup()
        }
    }

    fun onPauseResponse() {
        val c = second as RtspClient
        Checks.checkState(c.state == 2)
        c.state = 1
    }
}
