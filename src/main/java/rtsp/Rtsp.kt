package rtsp

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import app.dispatch.LineJoiner
import app.dispatch.RunnableTask
import collect.FrozenMap
import collect.ImmutableSeq
import collect.SeqMultimap
import com.google.android.gms.internal.ads.RtspPlaybackException
import media.MalformedDataException
import support.HeaderBuilder
import util.Checks
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.regex.Pattern

/** Client side of one RTSP session; [uri] keeps no user info, which goes to [credentials]. */
class RtspClient(uri: Uri, val userAgent: String, val sessionListener: Listener, outputStream: OutputStream) {
    var uri = RtspUtil.removeUserInfo(uri)
    var credentials = RtspUtil.parseUserInfo(uri)
    val messageSender = MessageSender(this, outputStream)
    val messageChannel get() = messageSender
    val playbackListener get() = sessionListener
    val pendingRequests = SparseArray<RtspRequestInfo>()
    val pendingTracks = ArrayDeque<Uri>()

    /** -1 uninit, 0 init, 1 ready, 2 playing. */
    var state = -1
    var sessionId: String? = null
    var authRetried = false
    var authInfo = RtspUtil.AuthInfo(0, "", "", "")
    var keepAliveTask: KeepAliveTask? = null
    var sessionTimeoutMs = 60_000L
    var pendingSeekPositionUs = -9223372036854775807L

    /** Sends SETUP for the next pending track, or PLAY once none is left. */
    fun continueSetup() {
        val s = messageSender
        val t = pendingTracks.removeFirstOrNull()
        s.sendRequest(
            if (t != null) s.buildRequest(10, sessionId, FrozenMap.fromEntries(1, arrayOf<Any?>("Transport", "RTP/AVP;unicast;client_port=50000-50001"), null), t)
            else s.buildRequest(6, sessionId, FrozenMap.fromEntries(1, arrayOf<Any?>("Range", "npt=0.000-"), null), uri)
        )
    }

    interface Listener {
        fun onSessionTerminated(message: String, cause: Throwable?)

        fun onPlaybackStarted(startPositionMs: Long, trackTimings: ImmutableSeq<RtpInfoParser.TrackTiming>)
    }

    companion object {
        fun dispatchRtspError(client: RtspClient, error: Exception) = client.sessionListener.onSessionTerminated(error.message ?: "", error)
    }
}

/** Builds requests with CSeq [nextCseq] and writes them through RunnableTask kind 19. */
class MessageSender(val client: RtspClient, val outputStream: OutputStream) {
    var nextCseq = 0
    private var last: RtspRequestInfo? = null

    fun buildRequest(method: Int, sessionId: String?, headers: FrozenMap<String, String>, uri: Uri): RtspRequestInfo {
        val b = HeaderBuilder(nextCseq++, client.userAgent, sessionId)
        val c = client.credentials
        if (c != null && client.authInfo.authScheme != 0) b.add("Authorization", client.authInfo.headerValue(c, uri, method))
        for (k in headers.keys) b.add(k, headers.get(k)!!)
        return RtspRequestInfo(uri, method, RtspHeaders(b))
    }

    fun sendRequest(request: RtspRequestInfo) {
        client.pendingRequests.put(request.headers.get("CSeq")!!.toInt(), request)
        last = request
        val m = request.headers.headerMap
        send(listOf(RtspUtil.methodName(request.method) + " " + request.uri + " RTSP/1.0") + m.map.keys.flatMap { k -> m.get(k).map { "$k: $it" } } + "" + "")
    }

    /** Sends the last request again with a fresh CSeq and the current authorization. */
    fun retryLastRequest() {
        val r = last!!
        val a = r.headers.headerMap.map.keys.filter { it !in listOf("CSeq", "User-Agent", "Session", "Authorization") }.flatMap { listOf(it, r.headers.get(it)) }
        sendRequest(buildRequest(r.method, client.sessionId, FrozenMap.fromEntries(a.size / 2, a.toTypedArray(), null), r.uri))
    }

    fun send(message: List<*>) = RunnableTask(this, LineJoiner(RtspUtil.LINE_SEPARATOR, 2).join(message).toByteArray(), message).run()
}

/** Sends OPTIONS every [delayMs] on the main looper. */
class KeepAliveTask(val client: RtspClient, val delayMs: Long) : Runnable {
    var started = false
    val handler = Handler(Looper.getMainLooper())

    override fun run() {
        val s = client.messageSender
        s.sendRequest(s.buildRequest(4, client.sessionId, FrozenMap.fromEntries(0, arrayOf(), null), client.uri))
        handler.postDelayed(this, delayMs)
    }
}

class RtspRequestInfo(val uri: Uri, val method: Int, val headers: RtspHeaders)

class RtspHeaders(builder: HeaderBuilder) {
    val headerMap = SeqMultimap(FrozenMap(builder.map.mapValues { ImmutableSeq.copyOf(it.value) }))

    /** The last value of [name], or null. */
    fun get(name: String) = headerMap.get(normalizeName(name)).lastOrNull()

    companion object {
        private val NAMES = listOf(
            "Accept", "Authorization", "CSeq", "Content-Base", "Content-Type", "Location", "Public", "Range", "RTP-Info",
            "Session", "Transport", "User-Agent", "WWW-Authenticate"
        )

        fun normalizeName(name: String) = NAMES.firstOrNull { it.equals(name, true) } ?: name
    }
}

class UnsupportedTransportException(message: String) : RtspPlaybackException(message)

object RtspUtil {
    val STATUS_LINE_PATTERN: Pattern = Pattern.compile("RTSP/1\\.0 (\\d+) (.+)")
    val REQUEST_LINE_PATTERN: Pattern = Pattern.compile("([A-Z_]+) (.+) RTSP/1\\.0")
    const val LINE_SEPARATOR = "\r\n"
    private val METHODS = listOf(
        "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY", "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP",
        "SET_PARAMETER", "TEARDOWN"
    )

    fun methodName(method: Int) = METHODS[method - 1]

    fun parseMethod(name: String): Int {
        val m = METHODS.indexOf(name) + 1
        Checks.checkArgument(m > 0)
        return m
    }

    fun removeUserInfo(uri: Uri): Uri = uri.buildUpon().encodedAuthority(uri.encodedAuthority?.substringAfterLast('@')).build()

    fun parseUserInfo(uri: Uri) = uri.userInfo?.let { Pair(it.substringBefore(':'), it.substringAfter(':', "")) }

    fun parsePublicHeader(value: String?) = value?.split(",")?.map { parseMethod(it.trim()) } ?: listOf()

    /** "abc;timeout=30" gives ("abc", 30000 ms); without a timeout, 60000 ms. */
    fun parseSessionHeader(value: String): SessionHeader {
        val m = Regex("([\\w$.+-]+)(?:;\\s?timeout=(\\d+))?").matchEntire(value)
            ?: throw MalformedDataException.createMalformed(value, null)
        return SessionHeader(m.groupValues[1], m.groups[2]?.value?.toLong()?.times(1000) ?: 60_000)
    }

    fun parseAuthenticationHeader(value: String): AuthInfo {
        Regex("Basic realm=\"(.*?)\"").matchEntire(value)?.let { return AuthInfo(1, it.groupValues[1], "", "") }
        val d = Regex("Digest realm=\"(.*?)\", nonce=\"(.*?)\"(?:, opaque=\"(.*?)\")?").matchEntire(value)
            ?: throw MalformedDataException.createMalformed(value, null)
        return AuthInfo(2, d.groupValues[1], d.groupValues[2], d.groupValues[3])
    }

    class SessionHeader(val sessionId: String, val timeoutMs: Long)

    /** Scheme 0 none, 1 Basic, 2 Digest. */
    class AuthInfo(val authScheme: Int, val realm: String, val nonce: String, val opaque: String) {
        fun headerValue(cred: Pair<String, String>, uri: Uri, method: Int): String {
            val (u, p) = cred
            if (authScheme == 1) return "Basic " + Base64.getEncoder().encodeToString("$u:$p".toByteArray())
            fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
            val r = md5(md5("$u:$realm:$p") + ":$nonce:" + md5(methodName(method) + ":$uri"))
            return "Digest username=\"$u\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$r\"" +
                if (opaque.isEmpty()) "" else ", opaque=\"$opaque\""
        }
    }
}

class RangeHeader(val startTimeUs: Long) {
    companion object {
        val DEFAULT = RangeHeader(0)

        /** "npt=2.5-" gives 2500000 us, "npt=now-" 0. */
        fun parse(value: String): RangeHeader {
            val s = Regex("npt=([.\\d]+|now)-.*").matchEntire(value)?.groupValues?.get(1)
                ?: throw MalformedDataException.createMalformed(value, null)
            return RangeHeader(if (s == "now") 0 else Math.round(s.toDouble() * 1e6))
        }
    }
}

object RtpInfoParser {
    data class TrackTiming(val uri: Uri, val sequenceNumber: Int, val rtpTimestamp: Long)

    /** Parses "url=...;seq=...;rtptime=..." entries; relative URLs resolve against [baseUri]. */
    fun parse(baseUri: Uri, value: String) = ImmutableSeq.copyOf(value.split(",").map { e ->
        val p = e.split(";").associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
        val url = p["url"] ?: throw MalformedDataException.createMalformed(e, null)
        val u = Uri.parse(url)
        try {
            TrackTiming(if (u.scheme != null) u else Uri.withAppendedPath(baseUri, url), p["seq"]?.toInt() ?: -1, p["rtptime"]?.toLong() ?: -1)
        } catch (x: NumberFormatException) {
            throw MalformedDataException.createMalformed(e, x)
        }
    })
}

object SdpParser {
    /** The control of each media section ("*" when it has none), in order. */
    fun parse(sdp: String): ImmutableSeq<String> {
        val c = ArrayList<String>()
        for (l in sdp.split(RtspUtil.LINE_SEPARATOR)) {
            if (l.isEmpty()) continue
            if (!l.matches(Regex("[a-z]=.*"))) throw MalformedDataException.createMalformed("Malformed SDP line: $l", null)
            if (l.startsWith("m=")) c.add("*") else if (l.startsWith("a=control:") && c.isNotEmpty()) c[c.size - 1] = l.substring(10)
        }
        return ImmutableSeq.copyOf(c)
    }
}
