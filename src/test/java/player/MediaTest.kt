package player

import analytics.AnalyticsCollector
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.dispatch.RunnableTask
import app.dispatch2.CallbackDispatcher
import app.dispatch2.EventInfo
import app.dispatch2.PlaybackStats
import audio.AudioRenderer
import com.google.android.gms.internal.ads.AudioEvent
import com.google.android.gms.internal.ads.DecoderCounters
import com.google.android.gms.internal.ads.PlaybackInfoUpdate
import com.google.android.gms.internal.ads.StreamMetadata
import events.AudioListener
import events.EventDispatcher
import extractor.TrackSink
import hls.HlsPlaylist
import hls.PlaylistRefresher
import hls.PlaylistSource
import hls.PlaylistTracker
import hls.SourceRegistry
import holder.ValueHolder
import loadevents.LoadInfo
import loading.LoadData
import media.Format
import media.FrameSize
import media.MediaTimeline
import mediacodec.CodecInfo
import mediautil.ParsableBytes
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playlist.PlaylistBundle
import source.MediaPeriodId
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val reports = mutableListOf<Pair<Int, Long>>()
    private val old = PlaybackInfo(PlaylistTimeline(arrayOf(MediaTimeline(mapOf("a" to 0L)))), MediaPeriodId("a", -1), 0, 0)
    private val tB = MediaTimeline(mapOf("b" to 500_000L))

    private fun player(acks: Int, c: AnalyticsCollector = AnalyticsCollector(emptyList())) =
        PlayerImpl(old, listOf(MediaSourceHolder(old.timeline)), c) { r, p -> reports += r to p }
            .apply { pendingOperationAcks = acks }

    private fun update(p: PlayerImpl, id: MediaPeriodId, start: Long) =
        PlaybackInfo(PlaylistTimeline(arrayOf(tB)), id, start, start).also { RunnableTask(4, p, PlaybackInfoUpdate(1, true, 2, it)).run() }

    @Test
    fun kind4AppliesUpdate() {
        val p = player(1)
        val info = update(p, MediaPeriodId("b", -1), 2_000_000)
        assertEquals(0, p.pendingOperationAcks)
        assertSame(tB, p.mediaSourceHolders[0].timeline)
        assertFalse(p.pendingDiscontinuity)
        assertSame(info, p.playbackInfo)
        assertEquals(listOf(2 to 2_500_000L), reports)
    }

    @Test
    fun kind4AcksAdAndSamePosition() {
        val p = player(2)
        update(p, MediaPeriodId("b", -1), 2_000_000)
        assertEquals(1, p.pendingOperationAcks)
        assertTrue(p.pendingDiscontinuity)
        assertEquals(2, p.pendingDiscontinuityReason)
        assertSame(old, p.playbackInfo)
        update(player(1), MediaPeriodId("b", 0), 2_000_000)
        update(player(1), MediaPeriodId("a", -1), 0)
        assertEquals(listOf(2 to 2_000_000L), reports)
    }

    @Test
    fun kind11SendsAnalyticsEvent() {
        val got = mutableListOf<Int>()
        val c = AnalyticsCollector(listOf(analytics.AnalyticsListener { got += it }))
        c.queueTracker.readingPeriod = MediaPeriodId("a", -1)
        RunnableTask(11, EventDispatcher(null, listener(player(0, c))), DecoderCounters()).run()
        assertEquals(listOf(3), got)
    }

    private val heard = mutableListOf<AudioEvent>()

    private fun listener(p: PlayerImpl) = object : AudioListener {
        override val player = p
        override fun onAudioEvent(value: AudioEvent) { heard += value }
    }

    private val z = AudioEvent()

    private fun kind12(h: Handler?) =
        RunnableTask(12, renderers.RendererCallback(AudioRenderer(EventDispatcher(h, listener(player(0))))), z).run()

    @Test
    fun kind12PostsRendererEvent() {
        kind12(Handler(Looper.getMainLooper()))
        assertTrue(heard.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(z), heard)
    }

    @Test
    fun kind12WithoutHandler() {
        kind12(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(heard.isEmpty())
    }

    private fun file(text: String) = Uri.fromFile(File.createTempFile("pl_", null).apply { deleteOnExit(); writeText(text) })

    private fun refresh(u: Uri, b: PlaylistBundle) =
        RunnableTask(13, PlaylistRefresher(SourceRegistry(PlaylistSource(PlaylistTracker(mapOf(u to b))))), HlsPlaylist(u, emptyList())).run()

    @Test
    fun kind13ReloadsBundle() {
        val text = "#EXTM3U\n#EXT-X-TARGETDURATION:6"
        val u = file(text)
        val b = PlaylistBundle(u)
        refresh(u, b)
        val pl = b.playlist!!
        assertEquals(u, pl.baseUri)
        assertEquals(text.lines(), pl.lines)
    }

    @Test
    fun kind14LoadsPendingBundle() {
        val u = file("#EXTM3U")
        val b = PlaylistBundle(u).apply { loadPending = true }
        RunnableTask(14, b, u).run()
        assertFalse(b.loadPending)
        assertEquals(listOf("#EXTM3U"), b.playlist!!.lines)
    }

    @Test
    fun kind13PendingAndNonM3u() {
        val u = file("#EXTM3U")
        val b = PlaylistBundle(u).apply { loadPending = true }
        refresh(u, b)
        assertNull(b.playlist)
        val bad = file("hello")
        assertThrows(IOException::class.java) { refresh(bad, PlaylistBundle(bad)) }
    }

    private fun match(mime: String, vararg types: String) =
        CallbackDispatcher(0, Format("audio/eac3-joc")).matches(CodecInfo(mime, setOf(*types)))

    @Test
    fun matchesAlternativeMime() = assertEquals(1, match("audio/eac3", "audio/eac3-joc"))

    @Test
    fun matchesNeedsMimeAndSupport() {
        assertEquals(0, match("audio/eac3", "audio/eac3"))
        assertEquals(0, match("audio/mp4a-latm", "audio/eac3-joc"))
    }

    private fun pos(t: Long) = CallbackDispatcher(0, StreamMetadata(1000, 5000L)).timeToPosition(t)

    @Test
    fun timeToPositionMapsTime() = assertEquals(1500L, pos(1_500_000))

    @Test
    fun timeToPositionClamps() {
        assertEquals(4999L, pos(10_000_000))
        assertEquals(0L, pos(-2_000_000))
    }

    @Test
    fun fillBufferSendsCaptions() {
        val got = mutableListOf<Pair<Long, List<Byte>>>()
        val sei = "040EB500314741393403C1FFFC9420FF80".chunked(2).map { it.toInt(16).toByte() }
        CallbackDispatcher(0, ValueHolder(null, arrayOf(TrackSink { t, d -> got += t to d.toList() }), null))
            .fillBuffer(1000L, ParsableBytes(sei.toByteArray()))
        assertEquals(listOf(1000L to listOf<Byte>(-4, -108, 32)), got)
    }

    private val s = PlaybackStats()

    @Test
    fun invokeAddsCounts() {
        val d = CallbackDispatcher(0, DecoderCounters().apply { droppedBufferCount = 3; skippedOutputBufferCount = 2 })
        d.invoke(s)
        d.invoke(s)
        assertEquals(6, s.droppedCount)
        assertEquals(4, s.skippedCount)
    }

    @Test
    fun invokeSetsFrameSize() {
        val fs = FrameSize()
        CallbackDispatcher(EventInfo(null), fs, 1).invoke(s)
        assertSame(fs, s.frameSize)
    }

    @Test
    fun invokeSetsLoadDataType() {
        CallbackDispatcher(EventInfo(null), LoadInfo(), LoadData(2), IOException(), false).invoke(s)
        assertEquals(2, s.loadDataType)
    }
}
