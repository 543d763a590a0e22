/*
 * Exercises the event store, the uploader, the HTTP backend and the billing bridge through
 * CallbackDispatcher and RunnableTask kinds. store reads the time from the mutable now field and
 * keeps events for 60000 ms, so tests move now to age events. events and rows write and read the
 * SQLite tables directly. send posts one BatchRequest to a local HttpServer and returns the parsed
 * BackendResponse. The billing tests collect converted messages in got.
 */
package transport

import app.dispatch.RunnableTask
import app.dispatch2.CallbackDispatcher
import backend.BatchRequest
import billing.*
import callbacks.ResultCallback
import com.android.billingclient.api.*
import com.google.android.gms.internal.ads.*
import com.sun.net.httpserver.*
import eventstore.EventStore
import holder.ValueHolder
import java.io.ByteArrayOutputStream
import java.net.*
import java.util.concurrent.CountDownLatch
import java.util.zip.*
import jsonenc.EncoderSettings
import metrics.DropMetrics
import metrics.DropReason.MESSAGE_TOO_OLD
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scheduling.WorkScheduler
import transportapi.UploadPriority.*
import upload.ReportUploader
import uploader.*

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    // The clock for store. Tests assign it before any operation that reads the time.
    private var now = 1L
    private val store = EventStore({ now }, EventStore.Config(60_000))
    private val got = mutableListOf<Any?>()

    private fun events(vararg e: Pair<String, Int>) = e.forEach {
        // Each pair gives a transport name and a timestamp, and the leading null fills the first
        // column.
        store.database().execSQL("INSERT INTO events VALUES (null, ?, ?)", arrayOf(it.first, it.second))
    }

    private fun rows(sql: String) = store.database().rawQuery(sql, null).use { c ->
        buildList { while (c.moveToNext()) add((0 until c.columnCount).joinToString { c.getString(it) }) }
    }

    private fun upload(r: UploadRuntime?) {
        // UploadRuntime.instance is global, so it is reset to null afterwards to keep other tests
        // unaffected.
        UploadRuntime.instance = r
        val latch = CountDownLatch(1)
        // The context starts at DEFAULT priority, and forcedUpload shows that the runtime receives
        // it at HIGHEST with attempt 1.
        RunnableTask(9, ReportUploader(ReportUploader.TransportHolder(UploadContext("cct", DEFAULT))), latch).run()
        UploadRuntime.instance = null
        // The latch must reach 0 both when no runtime is set and when the runtime throws.
        assertEquals(0, latch.count)
    }

    @Test
    fun forcedUpload() {
        upload(UploadRuntime { c, a -> got.add(c to a) })
        assertEquals(listOf(UploadContext("cct", HIGHEST) to 1), got)
    }

    @Test
    fun failedUploadCountsDown() {
        upload(null)
        upload(UploadRuntime { _, _ -> throw RuntimeException() })
    }

    @Test
    fun clearMetrics() {
        store.recordDropped(1, MESSAGE_TOO_OLD, "a")
        store.recordDropped(1, MESSAGE_TOO_OLD, "b")
        now = 5000
        // Clearing removes every dropped-event row and stores now in the global state, leaving the
        // single value 5000.
        assertNull(CallbackDispatcher(25, MetricsUploader(store)).runDatabaseTask())
        assertEquals(listOf("5000"), rows("SELECT * FROM log_event_dropped") + rows("SELECT * FROM global_log_event_state"))
    }

    @Test
    fun loadMetrics() {
        for ((n, s) in listOf(3 to "a", 3 to "a", 1 to "b")) store.recordDropped(n, MESSAGE_TOO_OLD, s)
        val m = CallbackDispatcher(23, store).runDatabaseTask() as DropMetrics
        // Counts with the same source and reason are summed, so a gets 3 + 3 = 6 while b keeps 1.
        assertEquals(setOf("a" to listOf(MESSAGE_TOO_OLD to 6L), "b" to listOf(MESSAGE_TOO_OLD to 1L)), m.entries.toSet())
        // The label is an empty string, while head and summary stay null.
        assertEquals(listOf("", null, null), listOf(m.label, m.head, m.summary))
    }

    @Test
    fun expireOld() {
        now = 100_000
        events("t1" to 10_000, "t1" to 39_999, "t2" to 40_000, "t2" to 99_000)
        // The cutoff is 100000 - 60000 = 40000. Timestamps 10000 and 39999 are deleted, giving 2,
        // and 40000 stays. t1 gets one dropped row with count 2.
        assertEquals(2, CallbackDispatcher(24, store).runDatabaseTask())
        assertEquals(listOf("t2, 40000", "t2, 99000", "t1, 0, 2"),
            rows("SELECT transport_name, timestamp_ms FROM events") + rows("SELECT * FROM log_event_dropped"))
    }

    @Test
    fun reschedule() {
        events("t1" to 1, "t2" to 2, "t1" to 3)
        // t1 and t2 are each scheduled once with attempt 1 and false, although t1 has two events.
        assertNull(CallbackDispatcher(26, WorkInitializer(store, WorkScheduler { t, a, f -> got.add(listOf(t.backendName, a, f)) })).runDatabaseTask())
        assertEquals(listOf(listOf("t1", 1, false), listOf("t2", 1, false)), got)
    }

    @Test
    fun emptyStore() {
        assertTrue((CallbackDispatcher(23, store).runDatabaseTask() as DropMetrics).entries.isEmpty())
        // With no events, the scheduler must never be called.
        CallbackDispatcher(26, WorkInitializer(store, WorkScheduler { _, _, _ -> fail() })).runDatabaseTask()
    }

    private fun server(h: (HttpExchange) -> Unit) =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { h(it); it.close() }; start() }

    private fun HttpExchange.answer(code: Int, body: ByteArray = ByteArray(0)) {
        // A length of 0 makes the response chunked, so a body of any size, or none, can follow.
        sendResponseHeaders(code, 0)
        responseBody.write(body)
    }

    // The default settings map BatchRequest to a logRequest field. An empty EncoderSettings cannot
    // encode it, which sendOtherAnswers expects to end as 400.
    private fun send(url: String, s: EncoderSettings =
        EncoderSettings(mapOf(BatchRequest::class.java to { mapOf("logRequest" to (it as BatchRequest).logRequest) }))) =
        CallbackDispatcher(0, UploadBackend(RequestEncoder(s), 10000)).send(ValueHolder(URL(url), "k", BatchRequest(listOf("e1"))))

    @Test
    fun sendGzipJson() {
        val srv = server {
            got += it.requestMethod
            got.addAll(listOf("Content-Encoding", "Content-Type", "Accept-Encoding", "User-Agent", "X-Goog-Api-Key").map(it.requestHeaders::getFirst))
            got += GZIPInputStream(it.requestBody).reader().readText()
            it.responseHeaders.add("Content-Encoding", "gzip")
            // The reply is gzipped and labelled so, which checks that the client inflates it
            // before reading nextRequestWaitMillis.
            it.answer(200, ByteArrayOutputStream().also { GZIPOutputStream(it).use { it.write("""{"nextRequestWaitMillis":5000}""".toByteArray()) } }.toByteArray())
        }
        assertEquals(BackendResponse(200, null, 5000), send("http://127.0.0.1:${srv.address.port}/"))
        srv.stop(0)
        // The request goes out as a gzipped JSON POST, with the key k in X-Goog-Api-Key and a
        // fixed user agent.
        assertEquals(listOf("POST", "gzip", "application/json", "gzip", "datatransport/3.3.0 android/", "k", """{"logRequest":["e1"]}"""), got)
    }

    @Test
    fun sendOtherAnswers() {
        lateinit var base: String
        val srv = server {
            when (it.requestURI.path) {
                "/r" -> { it.responseHeaders.add("Location", "$base/x"); it.answer(302) }
                "/p" -> it.answer(200, """{"nextRequestWaitMillis":7}""".toByteArray())
                else -> it.answer(404)
            }
        }
        base = "http://127.0.0.1:${srv.address.port}"
        // A 302 is not followed. Its Location comes back in the response with a wait of 0.
        assertEquals(BackendResponse(302, URL("$base/x"), 0), send("$base/r"))
        assertEquals(BackendResponse(200, null, 7), send("$base/p"))
        assertEquals(BackendResponse(404, null, 0), send("$base/n"))
        // An encoding failure gives a 400 response instead of an exception.
        assertEquals(BackendResponse(400, null, 0), send("$base/p", EncoderSettings()))
        srv.stop(0)
        // Once the server is stopped, the connection failure maps to 500.
        assertEquals(BackendResponse(500, null, 0), send("$base/p"))
    }

    // Code 0 with message ok. Each listener turns it into an equal BillingResultMessage.
    private val ok = BillingResult(0, "ok")
    private val msg = BillingResultMessage(0, "ok")
    private val billing = CallbackDispatcher(0, object : ResultCallback {
        override fun success(result: Any?) { got += result }
        // Any reply taking the error route fails the test.
        override fun error(error: Throwable) = fail()
    })

    @Test
    fun billingListeners() {
        billing.apply {
            onAcknowledgePurchaseResponse(ok)
            onAlternativeBillingOnlyAvailabilityResponse(ok)
            onAlternativeBillingOnlyInformationDialogResponse(ok)
            onConsumeResponse(ok, "t")
            onAlternativeBillingOnlyTokenResponse(ok, AlternativeBillingOnlyReportingDetails("tok"))
            onBillingConfigResponse(ok, BillingConfig("US"))
            onQueryPurchasesResponse(ok, mutableListOf(Purchase("t", listOf("p"))))
        }
        // Plain results become the bare message. Token, config and purchase results wrap the
        // message together with their converted payload.
        assertEquals(listOf(msg, msg, msg, msg, AlternativeBillingTokenResponse(msg, "tok"), BillingConfigResponse(msg, "US"),
            PurchasesResponse(msg, listOf(PurchaseMessage("t", listOf("p"))))), got)
    }

    @Test
    fun billingMissingGivesEmpty() {
        billing.onAlternativeBillingOnlyTokenResponse(ok, null)
        billing.onBillingConfigResponse(ok, null)
        // Missing details or config become an empty string rather than null.
        assertEquals(listOf(AlternativeBillingTokenResponse(msg, ""), BillingConfigResponse(msg, "")), got)
    }

    @Test
    fun alternativeBilling() {
        var reply: ((ByteArray?) -> Unit)? = null
        CallbackDispatcher(0, BillingCallbackApi { c, m, r -> got += c; got += String(m!!); reply = r })
            .userSelectedAlternativeBilling(UserChoiceDetails("o", "t",
                listOf(UserChoiceDetails.Product("p1", "of", "subs"), UserChoiceDetails.Product("p2", null, "x"))))
        // The product type subs becomes SUBS and the other type here becomes INAPP. A null offer
        // token stays null.
        assertEquals(listOf("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
            """[["o","t",[["p1","of","SUBS"],["p2",null,"INAPP"]]]]"""), got)
        // The callback is fed an empty list, a three-part error and a null reply in turn. The test
        // only requires that none of them throws.
        for (b in listOf("[]", """["c","m",null]""", null)) reply!!(b?.toByteArray())
    }
}
