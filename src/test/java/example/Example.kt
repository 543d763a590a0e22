package example

import android.net.Uri
import app.dispatch.RunnableTask
import app.dispatch2.CallbackDispatcher
import appevents.AppIdPair
import appevents.EventQueue
import appevents.LoggedEvent
import collect.FrozenMap
import collect.ImmutableSeq
import holders.Holder
import ml.ModelFiles
import ml.ModelTask
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rtsp.RtpInfoParser
import rtsp.RtspClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** How a caller uses the library: run with README's example command. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun main() {
        // RTSP: send OPTIONS, then feed the server's answer to RunnableTask kind 18, which sends DESCRIBE.
        val out = ByteArrayOutputStream()
        val client = RtspClient(Uri.parse("rtsp://user:pass@camera/live"), "example", object : RtspClient.Listener {
            override fun onSessionTerminated(message: String, cause: Throwable?) = println("session ended: $message")
            override fun onPlaybackStarted(startPositionMs: Long, trackTimings: ImmutableSeq<RtpInfoParser.TrackTiming>) {}
        }, out)
        val sender = client.messageSender
        sender.sendRequest(sender.buildRequest(4, null, FrozenMap.fromEntries(0, arrayOf(), null), client.uri))
        val answer = listOf("RTSP/1.0 200 OK", "CSeq: 0", "Public: OPTIONS, DESCRIBE, SETUP, PLAY", "")
        RunnableTask(18, Holder(0, null, client), ImmutableSeq.copyOf(answer)).run()
        println("RTSP bytes written:\n" + out.toString().replace("\r\n", "\n"))

        // Model import: a weights file (little-endian header length, JSON shapes, floats) and its rule file.
        val header = "{\"w\":[2]}".toByteArray()
        val weights = ByteBuffer.allocate(4 + header.size + 8).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(header.size).put(header).putFloat(1f).putFloat(2f).array()
        val file = File.createTempFile("weights", ".bin").apply { writeBytes(weights) }
        File(ModelFiles.directory(), "demo_1_rule").writeText("rule")
        val task = ModelTask("demo", 1, null)
        CallbackDispatcher(0, arrayListOf(task)).importFile(file)
        println("model imported: w = ${task.model?.weights?.get("w")?.data?.toList()}, rule = ${task.ruleFile?.name}")

        // App-event logging: the event is stored and a flush is scheduled; flushing sends it.
        RunnableTask(-1, AppIdPair("app", null), LoggedEvent("opened")).run()
        println("events stored: ${EventQueue.store.eventCount()}, flush scheduled: ${EventQueue.scheduledFlush != null}")
        EventQueue.scheduledFlush?.cancel(false)
        EventQueue.flushRunnable.run()
        println("events sent: ${EventQueue.sent.map { (pair, events) -> pair.applicationId to events.map { it.name } }}")
    }
}
