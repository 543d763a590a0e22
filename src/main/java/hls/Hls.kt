/*
 * Plain holders for an HLS playlist and for the chain from a playlist source through its tracker,
 * which maps playlist URIs to their bundles.
 */
package hls

import android.net.Uri
import playlist.PlaylistBundle

/** A playlist read from [baseUri]. */
class HlsPlaylist(val baseUri: Uri, val lines: List<String>)

class PlaylistRefresher(val registry: SourceRegistry)

class SourceRegistry(val delegate: Any?)

class PlaylistSource(val tracker: PlaylistTracker)

class PlaylistTracker(val playlistBundles: Map<Uri, PlaylistBundle>)
