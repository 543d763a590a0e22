/*
 * Loads an HLS playlist from its URL's stream on the calling thread and keeps the last load that
 * passed the header check.
 */
package playlist

import android.net.Uri
import hls.HlsPlaylist
import java.io.IOException
import java.net.URL

/** Holds the [playlist] last loaded from [playlistUrl]. */
class PlaylistBundle(private val playlistUrl: Uri) {
    var loadPending = false
    var playlist: HlsPlaylist? = null

    /** Loads at once unless a delayed load is pending; there are no delta updates. */
    fun loadPlaylist(allowDeltaUpdates: Boolean) {
        if (!loadPending) loadPlaylistImmediately(playlistUrl)
    }

    /** Reads the playlist at [uri]; it must start with #EXTM3U. */
    fun loadPlaylistImmediately(uri: Uri) {
        val lines = URL(uri.toString()).openStream().bufferedReader().use { it.readLines() }
        // The first line must be exactly #EXTM3U, and an empty body fails too; a failed load keeps
        // the earlier playlist.
        if (lines.firstOrNull() != "#EXTM3U") throw IOException("Not an M3U playlist: $uri")
        playlist = HlsPlaylist(uri, lines)
    }
}
