/*
 * Adapts many unrelated callback interfaces onto one class, so that one object can serve as a
 * billing listener, a codec scorer, a database task, a channel reply handler or a file callback.
 * Each call site builds an instance with a kind code and a target object, then passes it where one
 * of these interfaces is expected. Each interface method casts target to the type it needs and
 * forwards the event. Only invoke, handleMessage and runDatabaseTask branch on kind. Both fields
 * are fixed at construction, so a mismatched target type fails with a ClassCastException the first
 * time the method is called.
 */
package app.dispatch2

import android.util.Log

import backend.BackendReply
import backend.BatchRequest

import billing.AlternativeBillingTokenResponse
import billing.BillingCallback
import billing.BillingCallbackApi
import billing.BillingConfigResponse
import billing.BillingConverters
import billing.ChannelReply
import billing.ProductType
import billing.PurchasesResponse
import billing.ResultAdapter
import billing.ResultDispatch
import billing.UserChoiceDetailsMessage
import billing.UserChoiceProductMessage

import callbacks.ResultCallback

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetails
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.UserChoiceBillingListener
import com.android.billingclient.api.UserChoiceDetails
import com.google.android.gms.internal.ads.BackendResponse
import com.google.android.gms.internal.ads.DecoderCounters
import com.google.android.gms.internal.ads.MetricsUploader
import com.google.android.gms.internal.ads.StreamMetadata
import com.google.android.gms.internal.ads.WorkInitializer
import com.google.firebase.messaging.DropMetricsReader

import encoding.EncodingException

import eventstore.EventStore

import extractor.PayloadConsumer
import extractor.SeiParser
import extractor.TrackSink

import guard.CrashGuard

import handlers.ResultHandler

import holder.ValueHolder

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import jsonenc.EncoderSettings
import jsonenc.JsonObjectEncoder

import kotlin.text.Charsets

import loadevents.LoadInfo

import loading.LoadData

import media.Format
import media.FrameSize

import mediacodec.CodecInfo
import mediacodec.CodecLookup
import mediacodec.CodecScorer

import mediautil.ListenerEvent
import mediautil.MediaMath
import mediautil.ParsableBytes

import messaging.MessageReply

import metrics.DropMetrics
import metrics.DropReason

import ml.Model
import ml.ModelFiles
import ml.ModelTask
import ml.RuleCallback
import ml.Tensor

import org.json.JSONObject

import queries.StoreQuery

import results.ResultReporter

import seeking.PositionMapper

import signin.SignInError
import signin.SignInErrorType

import support.SharedBuilder

import sync.CriticalSection

import tasks.FailureListener

import tools.DownloadTask
import tools.FileCallback
import tools.LogUtil

import transport.TransportTarget

import uploader.UploadBackend

import webview.ReplyError

/** Shared callback that routes to one of several handlers; [kind] selects the handler and [target] is its captured state. */
class CallbackDispatcher(@JvmField val kind: Int, @JvmField val target: Any?) : ListenerEvent<Any?>, FileCallback,
    PayloadConsumer, PositionMapper, FailureListener, UserChoiceBillingListener,
    AlternativeBillingOnlyReportingDetailsListener, BillingConfigResponseListener, PurchasesResponseListener,
    AcknowledgePurchaseResponseListener, ConsumeResponseListener, AlternativeBillingOnlyInformationDialogListener,
    AlternativeBillingOnlyAvailabilityListener, CodecScorer<Any?>, CriticalSection<Any?>, MessageReply<Any?> {

    /**
     * Keeps only kind and target; eventInfo plays no part in later dispatch.
     */
    constructor(eventInfo: EventInfo, target: Any?, kind: Int) : this(kind, target)

    /**
     * Always produces kind 2 with loadData as target, so invoke falls to its last branch and
     * copies loadData.dataType into the stats it receives.
     */
    constructor(eventInfo: EventInfo, loadInfo: LoadInfo, loadData: LoadData, error: IOException, wasCanceled: Boolean) : this(2, loadData)

    override fun onAuthorizeFailure(e: Exception) {
        // The exception message becomes the error message, and the third SignInError argument is
        // always null here.
        ResultReporter.fail(target as ResultCallback, SignInError(SignInErrorType.AUTHORIZE_FAILURE, e.message, null))
    }


    /**
     * Returns 1 or 0 rather than a graded score. A codec whose mime type matches neither the
     * format's own mime type nor the one CodecLookup.alternativeMimeType gives scores 0 without
     * asking isSupported; otherwise the score is 1 only if isSupported(format, false) is true.
     */
    override fun matches(o: Any?): Int {
        val format = target as Format
        val codecInfo = o as CodecInfo
        if (codecInfo.mimeType != format.mimeType && codecInfo.mimeType != CodecLookup.alternativeMimeType(format)) return 0
        return if (codecInfo.isSupported(format, false)) 1 else 0
    }



    /**
     * Target is a list of ModelTask. The weights file is loaded once into a Model shared by every
     * task, and then each task's rule file is fetched or read through a RuleCallback bound to that
     * task and model. Example: a task named "intent" with version 3 uses the rule file
     * "intent_3_rule" in ModelFiles.directory().
     */
    override fun importFile(file: File) {
        val tasks = target as ArrayList<*>
        // Parse the weights file and rename its keys; any failure leaves no model.
        val map = readFloatMap(file)?.let { remapKeys(it) }
        // An exception thrown by the Model constructor is swallowed, so a bad tensor set also
        // means no tasks are processed.
        val model = try { map?.let { Model(it) } } catch (e: Exception) { null }
        if (model != null) {
            for (o in tasks) {
                val task = o as ModelTask
                val ruleUrl = task.ruleUrl
                val fileName = StringBuilder().append(task.name).append('_').append(task.version).append("_rule").toString()
                val callback = RuleCallback(0, task, model)
                val ruleFile = File(ModelFiles.directory(), fileName)
                // The download happens only when a URL exists and the file is not yet on disk. In
                // every other case the callback is handed the local path directly, even when that
                // file does not exist.
                if (ruleUrl != null && !ruleFile.exists()) {
                    DownloadTask(ruleUrl, ruleFile, callback).execute()
                } else {
                    callback.importFile(ruleFile)
                }
            }
        }
    }

    /** Reads a little-endian length-prefixed JSON header of tensor shapes followed by the float data. */
    private fun readFloatMap(file: File): HashMap<String, Tensor>? {
        // When CrashGuard has disabled ModelFiles, the file is never opened.
        if (CrashGuard.isDisabled(ModelFiles::class.java)) return null
        return try {
            try {
                val stream = FileInputStream(file)
                // available() is taken as the whole file length, and the buffer is read fully at
                // that size.
                val available = stream.available()
                val dataInputStream = DataInputStream(stream)
                val byteArr = ByteArray(available)
                dataInputStream.readFully(byteArr)
                dataInputStream.close()
                // Fewer than 4 bytes cannot even hold the header length prefix.
                if (available < 4) {
                    return null
                }
                val wrap = ByteBuffer.wrap(byteArr, 0, 4)
                wrap.order(ByteOrder.LITTLE_ENDIAN)
                val headerLength = wrap.getInt()
                // Float data begins right after the 4-byte prefix and the header. Example: a
                // header length of 20 puts the first tensor at byte 24.
                var offset = headerLength + 4
                if (available < offset) {
                    return null
                }
                // The header is a JSON object that maps each tensor name to an array of its
                // dimensions.
                val header = JSONObject(String(byteArr, 4, headerLength, Charsets.UTF_8))
                val names = header.names()
                val length = names.length()
                val jsonKeys = Array(length) { names.getString(it) }
                // Tensors are read in sorted key order, so the float blocks in the file must be
                // laid out in that same order. Otherwise values would attach to the wrong names.
                if (length > 1) {
                    jsonKeys.sort()
                }
                val floatMap = HashMap<String, Tensor>()
                var index = 0
                while (index < length) {
                    val key = jsonKeys[index]
                    val shapeArray = header.getJSONArray(key)
                    val rank = shapeArray.length()
                    val shape = IntArray(rank)
                    // count is the product of the dimensions. Example: shape [2, 3] gives 6
                    // floats, which span 24 bytes.
                    var count = 1
                    for (dim in 0 until rank) {
                        shape[dim] = shapeArray.getInt(dim)
                        count *= shape[dim]
                    }
                    val end = offset + count * 4
                    // A truncated data section rejects the whole file instead of returning the
                    // tensors read so far.
                    if (end > available) {
                        return null
                    }
                    val dataBuffer = ByteBuffer.wrap(byteArr, offset, count * 4)
                    dataBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    val tensor = Tensor(shape)
                    // Copies exactly count floats into the tensor's backing array, decoded
                    // little-endian.
                    dataBuffer.asFloatBuffer().get(tensor.data, 0, count)
                    floatMap[key] = tensor
                    index++
                    offset = end
                }
                floatMap
            } catch (e: Exception) {
                null
            }
        } catch (th: Throwable) {
            CrashGuard.report(ModelFiles::class.java, th)
            null
        }
    }

    /**
     * Keys found in the alias map are renamed and others are kept as they are. A key that maps to
     * null, or no alias map (Model disabled by CrashGuard or its lookup failing), makes the whole
     * result null.
     */
    private fun remapKeys(source: HashMap<String, Tensor>): HashMap<String, Tensor>? {
        val remapped = HashMap<String, Tensor>()
        // The alias table is read only while Model is not disabled, and any Throwable from it is
        // reported before being treated as missing.
        val aliases: Map<String, String>? = if (!CrashGuard.isDisabled(Model::class.java)) try {
            Model.keyAliases
        } catch (th: Throwable) {
            CrashGuard.report(Model::class.java, th)
            null
        } else null
        if (aliases == null) return null
        // Iteration follows HashMap order. If two source keys end up with the same name, the one
        // visited later replaces the earlier tensor.
        for ((key, value) in source) {
            var name = key
            if (aliases.containsKey(name)) {
                name = aliases.get(name) ?: return null
            }
            remapped[name] = value
        }
        return remapped
    }


    override fun timeToPosition(timeUs: Long): Long {
        val metadata = target as StreamMetadata
        // Multiplying before dividing keeps precision: with metadata.sampleRate = 1000, a timeUs
        // of 1_500_000 gives 1500. The result is clamped to 0..metadata.totalSamples - 1.
        return MediaMath.clamp((timeUs * metadata.sampleRate) / 1000000L, 0L, metadata.totalSamples - 1)
    }


    /**
     * Target is a ValueHolder whose second slot holds the track outputs. The SEI payload at timeUs
     * is handed to SeiParser together with those outputs.
     */
    override fun fillBuffer(timeUs: Long, data: ParsableBytes) {
        val holder = target as ValueHolder
        val outputs = holder.second as Array<TrackSink>
        SeiParser.consume(timeUs, data, outputs)
    }


    /**
     * The three branches differ only in the channel name in the fallback error. In a list reply,
     * more than one element is read as an error with code, message and details at indexes 0 to 2,
     * while a list of zero or one element means success. Any non-list reply, such as null, is
     * reported as "channel-error".
     */
    override fun handleMessage(o: Any?) {
        when (kind) {
            27 -> {
                val cb = target as (Result<Unit>) -> Unit
                if (o is List<*>) {
                    if (o.size > 1) {
                        cb.invoke(Result.failure(ReplyError(o[0] as String, o[1] as String, o[2] as String?)))
                    } else {
                        cb.invoke(Result.success(Unit))
                    }
                } else {
                    cb.invoke(Result.failure(ReplyError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                        "")))
                }
            }
            28 -> {
                val cb = target as (Result<Unit>) -> Unit
                if (o is List<*>) {
                    if (o.size > 1) {
                        cb.invoke(Result.failure(ReplyError(o[0] as String, o[1] as String, o[2] as String?)))
                    } else {
                        cb.invoke(Result.success(Unit))
                    }
                } else {
                    cb.invoke(Result.failure(ReplyError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
                        "")))
                }
            }
            else -> {
                val cb = target as (Result<Unit>) -> Unit
                if (o is List<*>) {
                    if (o.size > 1) {
                        cb.invoke(Result.failure(ReplyError(o[0] as String, o[1] as String, o[2] as String?)))
                    } else {
                        cb.invoke(Result.success(Unit))
                    }
                } else {
                    cb.invoke(Result.failure(ReplyError("channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
                        "")))
                }
            }
        }
    }


    /**
     * Branch 0 adds the decoder's dropped and skipped buffer counts to the running totals, so
     * repeated calls accumulate. Branch 1 replaces the frame size, and the other branch replaces
     * the load data type.
     */
    override fun invoke(o: Any?) {
        when (kind) {
            0 -> {
                val counters = target as DecoderCounters
                val stats = o as PlaybackStats
                stats.droppedCount += counters.droppedBufferCount
                stats.skippedCount += counters.skippedOutputBufferCount
            }
            1 -> {
                val frameSize = target as FrameSize
                val stats = o as PlaybackStats
                stats.frameSize = frameSize
            }
            else -> {
                val loadData = target as LoadData
                val stats = o as PlaybackStats
                stats.loadDataType = loadData.dataType
            }
        }
    }


    /**
     * Only kind 23 returns a value (the DropMetrics) and only kind 24 returns the count of deleted
     * rows. Every other path returns null.
     */
    override fun runDatabaseTask(): Any? {
        when (kind) {
            25 -> {
                val holder = target as MetricsUploader
                val store = holder.store
                val database = store.database()
                // The delete and the timestamp update commit together. If either throws,
                // endTransaction in the finally block ends the transaction without
                // setTransactionSuccessful, so neither change is kept.
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The current clock time is written into the SQL text as a literal, not bound
                    // as an argument.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=${store.clock.now()}").execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            23 -> {
                val store = target as EventStore
                // A SharedBuilder of kind 22 starts with an empty entries list. DropMetricsReader
                // fills it and droppedCounts from the cursor rows before the DropMetrics result is
                // built.
                val builder = SharedBuilder(22, false)
                builder.head = null
                builder.entries = ArrayList<Any?>()
                builder.summary = null
                builder.label = ""
                val droppedCounts = HashMap<Any?, Any?>()
                val database = store.database()
                database.beginTransaction()
                val metrics = try {
                    val cursor = database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                        arrayOf<String>())
                    // setTransactionSuccessful is reached only when reading the cursor succeeds,
                    // so a failing read leaves the transaction unmarked.
                    val result = EventStore.withCursor(cursor, DropMetricsReader(store, droppedCounts, builder, 9)) as DropMetrics
                    database.setTransactionSuccessful()
                    result
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            24 -> {
                val store = target as EventStore
                // Example: now = 1_000_000 ms and maxAgeMs = 600_000 give a cutoff of 400_000, so
                // every event stamped before 400_000 ms is expired.
                val cutoff = store.clock.now() - store.config.maxAgeMs
                val database = store.database()
                database.beginTransaction()
                try {
                    val args = arrayOf(cutoff.toString())
                    // Counting comes before deleting so that each transport's expired events can
                    // be recorded as dropped with MESSAGE_TOO_OLD.
                    val cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args)
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The same cutoff argument and the same open transaction make the rows deleted
                    // here the rows just counted.
                    val deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    return deleted
                } finally {
                    database.endTransaction()
                }
            }
            else -> {
                val holder = target as WorkInitializer
                val store = holder.store
                // Every item the store returns for StoreQuery(28) is handed to the scheduler with
                // the arguments 1 and false.
                val pending = store.inTransaction(StoreQuery(28)) as Iterable<*>
                for (item in pending) {
                    holder.scheduler.schedule(item as TransportTarget, 1, false)
                }
            }
        }
        return null
    }


    @Throws(IOException::class)
    fun send(httpRequest: ValueHolder): BackendResponse {
        val backend = target as UploadBackend
        val url = httpRequest.first as URL
        val tag = "TRuntime.CctTransportBackend"
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val httpUrlConnection = url.openConnection() as HttpURLConnection
        httpUrlConnection.connectTimeout = 30000
        httpUrlConnection.readTimeout = backend.readTimeout
        httpUrlConnection.doOutput = true
        // Redirects are not followed automatically, so 301, 302 and 307 reach the redirect check
        // below and their Location is returned to the caller.
        httpUrlConnection.instanceFollowRedirects = false
        httpUrlConnection.requestMethod = "POST"
        httpUrlConnection.setRequestProperty(
            "User-Agent",
            String.format(
                "datatransport/%s android/",
                "3.3.0"
            )
        )
        httpUrlConnection.setRequestProperty("Content-Encoding", "gzip")
        httpUrlConnection.setRequestProperty("Content-Type", "application/json")
        httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = httpRequest.second as String?
        if (apiKey != null) {
            httpUrlConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // Failures to reach the host become a synthetic 500, and encoding or other I/O failures
        // become a 400, each with no redirect and 0 as the third value. ConnectException and
        // UnknownHostException are IOException subclasses, so they must be caught before the
        // IOException clause.
        try {
            // Leaving the inner use block closes the GZIP stream, which writes its trailer before
            // the connection's output stream is closed.
            httpUrlConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    val requestEncoder = backend.requestEncoder
                    val request = httpRequest.third as BatchRequest
                    val writer = BufferedWriter(OutputStreamWriter(gzipStream))
                    val settings = requestEncoder.settings as EncoderSettings
                    val encoder = JsonObjectEncoder(writer, settings.objectEncoders, settings.valueEncoders,
                        settings.fallbackEncoder, settings.ignoreNulls)
                    encoder.add(request)
                    encoder.finish()
                    // Flushing pushes the encoded JSON out of the BufferedWriter into the GZIP
                    // stream before the stream is closed.
                    encoder.jsonWriter.flush()
                }
            }
        } catch (connectException: ConnectException) {
            LogUtil.error("CctTransportBackend", "Couldn't open connection, returning with 500", connectException)
            return BackendResponse(500, null, 0L)
        } catch (unknownHostException: UnknownHostException) {
            LogUtil.error("CctTransportBackend", "Couldn't open connection, returning with 500", unknownHostException)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            LogUtil.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e2: IOException) {
            LogUtil.error("CctTransportBackend", "Couldn't encode request, returning with 400", e2)
            return BackendResponse(400, null, 0L)
        }
        // Reading the status code sends the request and waits for the response headers.
        val responseCode = httpUrlConnection.responseCode
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Status Code: %d", responseCode))
        }
        LogUtil.debug(
            httpUrlConnection.getHeaderField("Content-Type"),
            "CctTransportBackend",
            "Content-Type: %s"
        )
        LogUtil.debug(
            httpUrlConnection.getHeaderField("Content-Encoding"),
            "CctTransportBackend",
            "Content-Encoding: %s"
        )
        // A redirect response carries the Location header as a URL, and a missing Location makes
        // the URL constructor throw.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return BackendResponse(responseCode, URL(httpUrlConnection.getHeaderField("Location")), 0L)
        }
        // Any other non-200 status returns without reading the body.
        if (responseCode != 200) {
            return BackendResponse(responseCode, null, 0L)
        }
        val inputStream = httpUrlConnection.inputStream
        inputStream.use {
            // The body is decompressed only when the server labels it gzip; otherwise it is parsed
            // as it arrives.
            val responseStream = if ("gzip" == httpUrlConnection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            responseStream.use {
                val reply = BackendReply.parse(BufferedReader(InputStreamReader(responseStream)))
                // Of the parsed reply, only nextRequestMillis is kept, as the third
                // BackendResponse value.
                return BackendResponse(responseCode, null, reply.nextRequestMillis)
            }
        }
    }


    /**
     * Like the other billing listeners below, this converts the BillingResult with
     * BillingConverters and completes the callback stored in target.
     */
    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        val callback = target as BillingCallback
        ResultDispatch.complete(BillingConverters.fromResult(result), callback)
    }

    override fun onAlternativeBillingOnlyAvailabilityResponse(result: BillingResult) {
        val callback = target as ResultCallback
        ResultDispatch.complete(BillingConverters.fromResult(result), callback)
    }

    override fun onAlternativeBillingOnlyInformationDialogResponse(result: BillingResult) {
        val callback = target as BillingCallback
        ResultDispatch.complete(BillingConverters.fromResult(result), callback)
    }

    override fun onAlternativeBillingOnlyTokenResponse(result: BillingResult,
        details: AlternativeBillingOnlyReportingDetails?) {
        val callback = target as ResultCallback
        val resultMessage = BillingConverters.fromResult(result)
        // Null details send an empty token instead of failing.
        val externalTransactionToken = details?.externalTransactionToken ?: ""
        ResultDispatch.complete(AlternativeBillingTokenResponse(resultMessage, externalTransactionToken), callback)
    }

    override fun onBillingConfigResponse(result: BillingResult, config: BillingConfig?) {
        val callback = target as BillingCallback
        val resultMessage = BillingConverters.fromResult(result)
        // Without a config, the response carries an empty country code.
        val countryCode = config?.countryCode ?: ""
        ResultDispatch.complete(BillingConfigResponse(resultMessage, countryCode), callback)
    }

    /**
     * purchaseToken is not forwarded; only the converted result reaches the callback.
     */
    override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {
        val callback = target as ResultCallback
        ResultDispatch.complete(BillingConverters.fromResult(result), callback)
    }

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) {
        val callback = target as ResultCallback
        // The converted result and the converted purchase list travel together in one
        // PurchasesResponse.
        ResultDispatch.complete(PurchasesResponse(BillingConverters.fromResult(result), BillingConverters.fromPurchases(purchases)), callback)
    }

    /**
     * Unlike the other billing methods, this one pushes the event outward over a message channel
     * instead of completing a stored callback.
     */
    override fun userSelectedAlternativeBilling(details: UserChoiceDetails) {
        val api = target as BillingCallbackApi
        val originalExternalTransactionId = details.originalExternalTransactionId
        val externalTransactionToken = details.externalTransactionToken
        val products = details.products
        val productMessages = products.map { product ->
            val type = product.type
            // Any product type other than "subs" maps to INAPP, so unknown types are treated as
            // in-app products.
            val productType = if (type == "inapp") ProductType.INAPP else if (type == "subs") ProductType.SUBS else ProductType.INAPP
            UserChoiceProductMessage(product.id, product.offerToken, productType)
        }
        val detailsMessage = UserChoiceDetailsMessage(originalExternalTransactionId, externalTransactionToken, productMessages)
        val adapter = ResultAdapter(ResultHandler(1), 0)
        val channelName = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        val messenger = api.messenger
        val codec = BillingCallbackApi.codec.value
        // The details are sent as a one-element list on the named channel. The reply goes through
        // a ChannelReply that wraps a ResultAdapter around ResultHandler(1).
        SharedBuilder(messenger, channelName, codec, null, 1).send(listOf(detailsMessage), ChannelReply(adapter, channelName, 2))
    }
}
