/*
 * Drives RunnableTask and CallbackDispatcher kinds through one call each and checks what they hand
 * back through the shared calls list. Each test builds a target and an argument, runs kind k on
 * the test thread via run, then compares calls, a CompletionSource or a Robolectric shadow with
 * the expected result. The recorder tests install a fake AudioRecord source that scripts three
 * reads and flips the AudioRecorder flags mid-loop, so state changes arrive in a fixed order.
 * JUnit makes a fresh instance per test, so calls always starts empty.
 */
package recorder

import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Typeface
import app.dispatch.*
import app.dispatch2.CallbackDispatcher
import channel.ReplyResult
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.ads.AudioRecorder
import components.*
import eventbus.*
import executors.SerialExecutor
import firebase.FirebaseAppHandle
import fonts.FontCallback
import holders.Holder
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor
import lifecycle.ShutdownTask
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import providers.ValueProvider
import recorder.RecordState.*
import recorderplugin.RecorderStreamHandler
import recording.*
import remoteconfig.RemoteConfigError
import replies.ListReply
import strictmode.PolicyViolation
import support.CompletionSource
import webbridge.WebBridge
import webview.ReplyError
import java.io.*
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val calls = mutableListOf<Any?>()
    /**
     * Success results are appended as they are, and errors as a three-element list of code,
     * message and details, so one list can hold both.
     */
    private val rec = object : ReplyResult {
        override fun success(result: Any?) { calls += result }
        override fun error(code: String, message: String?, details: Any?) { calls.add(listOf(code, message, details)) }
    }
    /**
     * These are the bytes the scripted reads in record produce: four 1s from the first read and
     * four 3s from the third. A finished file must equal this array.
     */
    private val pcm = byteArrayOf(1, 1, 1, 1, 3, 3, 3, 3)
    /**
     * Assigned in record before kind 20 runs. The read source and the state sink close over it but
     * touch it only once reading starts.
     */
    private lateinit var r: AudioRecorder

    /**
     * Calls run directly, so the task starts on the test thread and its direct effects are visible
     * when this returns.
     */
    private fun run(k: Int, t: Any?, p: Any?) = RunnableTask(k, t, p).run()

    // Kind 20: reads 1111 (pausing), nothing, 3333 (stopping).
    private fun record(path: String, pause: Boolean = false): CountDownLatch {
        var reads = 0
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, o: Int, n: Int, w: Boolean): Int {
                // The second read returns 0 bytes, so no data comes from it and the loop has to
                // carry on past an empty read.
                if (++reads == 2) return 0
                // The first read sets paused to the pause flag. The third read clears recording,
                // so the loop ends after writing this last chunk.
                if (reads == 1) r.paused.set(pause) else r.recording.set(false)
                b.fill(reads.toByte(), 0, 4)
                return 4
            }
        } }
        r = AudioRecorder(object : RecordingListener {
            override val stateSink = StateSink {
                calls += it
                // Clearing paused and releasing resumeSignal on PAUSE lets the loop go on to the
                // third read, which pauseAndError relies on to see STOP after PAUSE.
                if (it == PAUSE) { r.paused.set(false); r.resumeSignal.release() }
            }
            override fun onError(e: Exception) { calls += e }
        }, RecordConfig(path))
        // The latch is handed to kind 20, and tests read its count afterwards. A count of 0 means
        // the task counted it down before returning, even when opening the file failed.
        return CountDownLatch(1).also { run(20, r, it) }
    }

    @Test
    fun pendingReplies() {
        // Kinds 0 and 16 both pass the argument to success unchanged.
        run(0, PendingReply(rec), "a")
        run(16, PendingReply(rec), "b")
        assertEquals(listOf("a", "b"), calls)
    }

    @Test
    fun listReplies() {
        run(2, ListReply(rec), arrayListOf(1))
        run(7, rec, arrayListOf("a"))
        run(21, Holder(0, rec, null), pcm)
        // Inside a list, pcm is compared by reference, because ByteArray equality is identity.
        // Kind 21 must therefore pass the same array through, not a copy.
        assertEquals(listOf(listOf(1), listOf("a"), pcm), calls)
    }

    @Test
    fun remoteConfigError() {
        // Expected as an error with code firebase_remote_config, the error's message and null
        // details.
        run(6, rec, RemoteConfigError("fetch"))
        assertEquals(listOf(listOf("firebase_remote_config", "fetch", null)), calls)
    }

    @Test
    fun streamReplies() {
        val h = RecorderStreamHandler()
        val e = IOException("busy")
        run(22, h, PAUSE)
        // PAUSE was sent while result was unset, so it records nothing. Only the STOP sent after
        // assignment shows up, as 2.
        h.result = rec
        run(22, h, STOP)
        // Errors go out with code -1, the exception message, and the exception itself as details.
        run(23, h, e)
        assertEquals(listOf(2, listOf("-1", "busy", e)), calls)
    }

    @Test
    fun deleteApp() {
        // Creating the handle makes an app named b known. The first delete therefore completes,
        // and the second fails with IllegalStateException.
        FirebaseAppHandle("b")
        val (done, unknown) = List(2) { CompletionSource() }
        run(1, "b", done)
        run(1, "b", unknown)
        assertTrue(done.isComplete && done.error == null && unknown.error is IllegalStateException)
    }

    @Test
    fun shutdown() {
        val (done, failed) = List(2) { CompletionSource() }
        // The source completes without error when the task returns, and carries the task's
        // exception when it throws.
        run(5, ShutdownTask {}, done)
        run(5, ShutdownTask { throw IOException() }, failed)
        assertTrue(done.isComplete && done.error == null && failed.error is IOException)
    }

    @Test
    fun fontReady() {
        run(3, FontCallback { calls += it }, Typeface.DEFAULT)
        assertEquals(listOf(Typeface.DEFAULT), calls)
    }

    @Test
    fun serialExecutor() {
        val handed = mutableListOf<Runnable>()
        val ex = SerialExecutor { handed += it }
        ex.execute { error("x") }
        ex.execute { calls += 1 }
        // Only the first task is handed over at once. The second waits for the first to run.
        assertEquals(1, handed.size)
        assertTrue(runCatching(handed[0]::run).isFailure)
        // handed[1] exists only because running handed[0] passed on the next task even though it
        // threw.
        handed[1].run()
        assertEquals(listOf(1), calls)
    }

    @Test
    fun backgroundMessage() {
        val intent = Intent()
        // The stub executor records the intent and counts the latch down, so a count of 0 shows
        // kind 10 forwarded both.
        assertEquals(0, CountDownLatch(1).also { run(10, intent, it) }.count)
        assertSame(intent, flutterBackgroundExecutor.handled.removeLast())
    }

    @Test
    fun policyViolation() {
        val v = PolicyViolation("x")
        // Kind 15 logs one line under FragmentStrictMode and then rethrows the very same
        // violation.
        assertSame(v, runCatching { run(15, "HomeFragment", v) }.exceptionOrNull())
        assertEquals(listOf("Policy violation with PENALTY_DEATH in HomeFragment", v),
            ShadowLog.getLogsForTag("FragmentStrictMode").single().run { listOf(msg, throwable) })
    }

    @Test
    fun webBridgeError() {
        run(17, WebBridge { m, a, c -> calls.add(listOf(m, a, c)) }, JSONObject().put("code", 3))
        // A bridge with a null callback drops the error without throwing, so only the first call
        // is recorded.
        run(17, WebBridge(null), JSONObject())
        assertEquals(listOf(listOf("notifyError", "{\"code\":3}", null)), calls)
    }

    @Test
    fun jobFinished() {
        val svc = Robolectric.setupService(JobInfoSchedulerService::class.java)
        run(25, svc, Shadow.newInstanceOf(JobParameters::class.java))
        // The stub service never finishes jobs itself, so the finished flag comes from kind 25,
        // which must not ask for a reschedule.
        assertTrue(Shadows.shadowOf(svc).run { isJobFinished && !isRescheduleNeeded })
    }

    @Test
    fun recording() {
        val f = File.createTempFile("rec", null)
        assertEquals(0, record(f.path).count)
        assertArrayEquals(pcm, f.readBytes())
        assertEquals(listOf(RECORD, STOP), calls)
        // The elvis expression gives null only when both reader and encoder were set to null.
        assertNull(r.reader ?: r.encoder)
    }

    @Test
    fun pauseAndError() {
        val f = File.createTempFile("rec", null)
        record(f.path, true)
        assertArrayEquals(pcm, f.readBytes())
        assertEquals(listOf(RECORD, PAUSE, STOP), calls)
        calls.clear()
        // A directory path cannot be opened as a file, yet the latch still reaches 0 and STOP
        // still follows the reported FileNotFoundException.
        assertEquals(0, record(f.parent).count)
        assertTrue(calls[0] is FileNotFoundException && calls.drop(1) == listOf(STOP))
    }

    @Test
    fun deferredProvider() {
        val p = DeferredProvider { calls += it }
        val vp = ValueProvider { 1 }
        run(26, p, vp)
        // The first provide stores the delegate, drops the handler and passes the provider to the
        // callback once.
        assertTrue(p.delegate === vp && p.handler == null && calls == listOf(vp))
        val e = assertThrows(IllegalStateException::class.java) { run(26, p, vp) }
        assertEquals("provide() can be called only once.", e.message)
    }

    @Test
    fun lazyValueSet() {
        val s = LazyValueSet()
        val vp = ValueProvider { "A" }
        run(27, s, vp)
        // Once values is non-null, later providers are resolved straight into it instead of being
        // added to providers.
        s.values = HashSet()
        run(27, s, ValueProvider { "B" })
        assertEquals(listOf(setOf(vp), setOf("B")), listOf(s.providers, s.values))
    }

    @Test
    fun eventBus() {
        val ev = Event()
        // Kind 28 takes a map entry whose key is the handler and passes the event to it. The value
        // 0 is not checked.
        run(28, mapOf(EventHandler { calls += it } to 0).entries.first(), ev)
        assertSame(ev, calls.single())
    }

    @Test
    fun pigeonReplies() {
        val cb = { it: Result<Unit> ->
            calls += (it.exceptionOrNull() as ReplyError?)?.run { listOf(code, message, details) } ?: it.getOrNull()
        }
        val t = listOf("E1", "bad", "d")
        // With kind 27, a one-element list becomes success Unit and a three-element list becomes a
        // ReplyError with those parts. A null reply becomes a channel-error for the
        // removeStrongReference channel.
        listOf(listOf(null), t, null).forEach(CallbackDispatcher(27, cb)::handleMessage)
        // A reply that is not a list also becomes a channel-error, and each kind names its own
        // channel.
        CallbackDispatcher(28, cb).handleMessage(1)
        CallbackDispatcher(0, cb).handleMessage(null)
        fun e(n: String) = listOf("channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.$n'.", "")
        assertEquals(listOf(Unit, t, e("PigeonInternalInstanceManager.removeStrongReference"),
            e("AndroidMessage.pigeon_newInstance"), e("Certificate.pigeon_newInstance")), calls)
    }
}
