/*
 * Implements one Runnable that carries many unrelated small jobs. It stores an integer kind plus
 * an untyped target and payload, and run() switches on kind, casts both objects to the types that
 * branch expects, and performs one action. Actions include completing a reply, finishing
 * background work, applying player updates, refreshing an auth token or queueing an app event.
 * Kind 18 delegates to handleRtspMessage, which splits a received RTSP message into start line,
 * headers and body, matches responses to pending requests by CSeq, and answers server requests
 * with 405. Callers must pair each kind with a target and payload of the matching types, or a cast
 * throws at run time.
 */
package app.dispatch

import analytics.ListenerEvent
import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import appevents.AppIdPair
import appevents.EventQueue
import appevents.FlushReason
import appevents.FlushSettings
import appevents.LoggedEvent
import audio.AudioRenderer
import audio.DispatchTask
import auth.AuthToken
import auth.BatchCallback
import auth.RequestBatch
import auth.RequestResult
import auth.TokenManager
import channel.ReplyResult
import collect.ArraySeq
import collect.FrozenMap
import collect.ImmutableSeq
import collect.SeqBuilder
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.ads.AudioEvent
import com.google.android.gms.internal.ads.AudioRecorder
import com.google.android.gms.internal.ads.DecoderCounters
import com.google.android.gms.internal.ads.PlaybackInfoUpdate
import com.google.android.gms.internal.ads.RtspPlaybackException
import com.google.android.gms.internal.play_billing.RtspResponse
import components.DeferredProvider
import components.LazyValueSet
import crashshield.CrashGuard
import eventbus.Event
import eventbus.EventHandler
import events.EventDispatcher
import executors.SerialExecutor
import firebase.FirebaseAppHandle
import fonts.FontCallback
import hls.HlsPlaylist
import hls.PlaylistRefresher
import hls.PlaylistSource
import holders.Holder
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import lifecycle.ShutdownTask
import media.MalformedDataException
import org.json.JSONObject
import player.PlayerImpl
import player.PlaylistTimeline
import playlist.PlaylistBundle
import providers.ValueProvider
import recorder.AudioReader
import recorder.RecordState
import recorderplugin.RecorderStreamHandler
import remoteconfig.RemoteConfigError
import renderers.RendererCallback
import replies.ListReply
import rtsp.KeepAliveTask
import rtsp.MessageSender
import rtsp.RangeHeader
import rtsp.RtpInfoParser
import rtsp.RtspClient
import rtsp.RtspHeaders
import rtsp.RtspUtil
import rtsp.SdpParser
import rtsp.UnsupportedTransportException
import source.MediaPeriodId
import strictmode.PolicyViolation
import support.CompletionSource
import support.HeaderBuilder
import transport.UploadContext
import transport.UploadRuntime
import transportapi.UploadPriority
import upload.ReportUploader
import util.Checks
import util.MediaUtil
import webbridge.WebBridge

import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs one of several small tasks, selected by [kind], on [target] with [payload].
 */
class RunnableTask(
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : Runnable {

    /**
     * Builds a kind 19 task whose target is the sender and whose payload is the bytes to write.
     */
    constructor(sender: MessageSender, bytes: ByteArray, lines: List<*>) : this(19, sender, bytes)

    /** Handles one received RTSP message, either a response to a pending request or a request from the server. */
    private fun handleRtspMessage() {
        // The target is a Holder whose second element is the RtspClient. The payload holds the
        // message as lines: a start line, header lines, one empty line, then body lines.
        val holder = target as Holder
        @Suppress("UNCHECKED_CAST")
        val lines = payload as ImmutableSeq<String>
        val client = holder.second as RtspClient
        val messageSender = client.messageSender
        val pendingRequests = client.pendingRequests
        // A first line matching the status-line pattern is handled as a response. Any other first
        // line must match the request-line pattern, or checkArgument fails.
        val statusLinePattern = RtspUtil.STATUS_LINE_PATTERN
        if (statusLinePattern.matcher(lines[0]).matches()) {
            // A second matcher is created and matched again because group() needs a successful
            // match. Group 1 holds the status code, and parseInt throws on non-numeric text.
            val matcher = statusLinePattern.matcher(lines[0])
            Checks.checkArgument(matcher.matches())
            val statusText = matcher.group(1)!!
            val statusCode = Integer.parseInt(statusText)
            // The first empty line separates headers from body. It must come after the start line,
            // so an index of 0 or -1 (not found) fails the check.
            var bodyStart = lines.indexOf("")
            Checks.checkArgument(bodyStart > 0)
            val headerLines = lines.subList(1, bodyStart)
            val headerBuilder = HeaderBuilder(18)
            headerBuilder.addLines(headerLines)
            val headers = RtspHeaders(headerBuilder)
            val joiner = LineJoiner(RtspUtil.LINE_SEPARATOR, 2)
            // Steps past the empty separator, so the body is every later line rejoined with the
            // RTSP line separator.
            bodyStart++
            val body = joiner.join(lines.subList(bodyStart, lines.size))
            // CSeq links this response to the request sent with the same number. A missing header
            // throws from the !! before the try block below is entered.
            val cseqText = headers.get("CSeq")!!
            val cseq = Integer.parseInt(cseqText)
            val sessionListener = client.sessionListener
            // A response whose CSeq has no pending request is ignored. Otherwise the request is
            // removed, so a repeated response with the same CSeq is ignored too.
            val request = pendingRequests.get(cseq)
            if (request != null) {
                pendingRequests.remove(cseq)
                val method = request.method
                // Each handled case returns early. Only a MalformedDataException or
                // IllegalArgumentException raised inside this block reaches the catch clauses, and
                // that exception becomes error, which is wrapped and reported once.
                val error: Exception = try {
                    // Non-200 statuses are split up: 401 goes to authentication, 461 to a
                    // transport error, and 301 or 302 to redirection. Any other status is reported
                    // as an error made of the method name and the status.
                    if (statusCode != 200) {
                        if (statusCode != 401) {
                            if (statusCode != 461) {
                                if (statusCode != 301 && statusCode != 302) {
                                    RtspClient.dispatchRtspError(client, RtspPlaybackException(RtspUtil.methodName(method) + " " + statusCode))
                                    return
                                }
                                // On a redirect, any state other than -1 is set back to 0 before
                                // the client moves to the new location.
                                if (client.state != -1) {
                                    client.state = 0
                                }
                                val location = headers.get("Location")
                                if (location == null) {
                                    sessionListener.onSessionTerminated("Redirection without new location.", null)
                                    return
                                }
                                // The redirect URI is split in two. The URI without its user info
                                // becomes the client's new URI, and the parsed user info replaces
                                // the credentials used for later authentication.
                                val redirectUri = Uri.parse(location)
                                client.uri = RtspUtil.removeUserInfo(redirectUri)
                                client.credentials = RtspUtil.parseUserInfo(redirectUri)
                                val uri = client.uri
                                val sessionId = client.sessionId
                                // Sends a new method 2 request with an Accept: application/sdp
                                // header to the redirected URI, using the current session id.
                                messageSender.sendRequest(
                                    messageSender.buildRequest(
                                        2,
                                        sessionId,
                                        FrozenMap.fromEntries(1, arrayOf<Any?>("Accept", "application/sdp"), null),
                                        uri
                                    )
                                )
                                return
                            }
                            // For 461, a method 10 request whose Transport header does not contain
                            // TCP raises UnsupportedTransportException. Every other case raises a
                            // generic RtspPlaybackException. The original request must carry a
                            // Transport header, or the !! throws.
                            val message = RtspUtil.methodName(method) + " " + statusCode
                            val transport = request.headers.get("Transport")!!
                            RtspClient.dispatchRtspError(
                                client,
                                if (method == 10 && !transport.contains("TCP")) UnsupportedTransportException(message) else RtspPlaybackException(message)
                            )
                            return
                        }
                        // A 401 is retried only once and only when credentials exist. After
                        // authRetried is set, a later 401 falls through and is reported as an
                        // error instead of looping.
                        if (client.credentials != null && !client.authRetried) {
                            val authHeaders = headers.headerMap.get(RtspHeaders.normalizeName("WWW-Authenticate"))
                            // This throw is caught by the MalformedDataException handler below and
                            // reported as a playback error.
                            if (authHeaders.isEmpty()) {
                                throw MalformedDataException.createMalformed("Missing WWW-Authenticate header in a 401 response.", null)
                            }
                            // Takes the first header with scheme 2, or else the last one.
                            var index = 0
                            while (index < authHeaders.size) {
                                // Each header is parsed in turn and overwrites authInfo, so if no
                                // header has scheme 2, authInfo ends up holding the last one
                                // parsed.
                                client.authInfo = RtspUtil.parseAuthenticationHeader(authHeaders[index])
                                if (client.authInfo.authScheme == 2) {
                                    break
                                }
                                index++
                            }
                            // Re-sends the last request now that authInfo is set. The flag is set
                            // afterwards, so it blocks any further retry.
                            messageSender.retryLastRequest()
                            client.authRetried = true
                            return
                        }
                        RtspClient.dispatchRtspError(client, RtspPlaybackException(RtspUtil.methodName(method) + " " + statusCode))
                        return
                    }
                    // Successful responses are handled by the method of the matching request.
                    // Methods 1, 3, 7, 8, 9, 11 and 12 need no further action.
                    when (method) {
                        1, 3, 7, 8, 9, 11, 12 -> return
                        2 -> {
                            // Parses the body as SDP and passes it, together with the headers, to
                            // the holder.
                            holder.onDescribeResponse(Holder(8, headers, SdpParser.parse(body)))
                            return
                        }
                        4 -> {
                            // Parses the Public header into a list of supported methods.
                            val publicMethods = ImmutableSeq.copyOf(RtspUtil.parsePublicHeader(headers.get("Public")))
                            // Once a keep-alive task exists, this response starts nothing more.
                            if (client.keepAliveTask != null) {
                                return
                            }
                            // A non-empty Public list that lacks method 2 ends the session. An
                            // empty list is taken as allowing method 2.
                            if (!publicMethods.isEmpty() && !publicMethods.contains(2)) {
                                sessionListener.onSessionTerminated("DESCRIBE not supported.", null)
                                return
                            }
                            val uri = client.uri
                            val sessionId = client.sessionId
                            // Continues by sending a method 2 request with Accept: application/sdp
                            // to the client's current URI.
                            messageSender.sendRequest(
                                messageSender.buildRequest(
                                    2,
                                    sessionId,
                                    FrozenMap.fromEntries(1, arrayOf<Any?>("Accept", "application/sdp"), null),
                                    uri
                                )
                            )
                            return
                        }
                        5 -> {
                            holder.onPauseResponse()
                            return
                        }
                        6 -> {
                            val rangeText = headers.get("Range")
                            // A missing Range header uses RangeHeader.DEFAULT. A missing RTP-Info
                            // header gives an empty list, and so does one that fails to parse,
                            // unlike other parse errors in this method.
                            val range = if (rangeText == null) RangeHeader.DEFAULT else RangeHeader.parse(rangeText)
                            val rtpInfo = try {
                                val rtpInfoText = headers.get("RTP-Info")
                                if (rtpInfoText == null) {
                                    ArraySeq.EMPTY
                                } else {
                                    RtpInfoParser.parse(client.uri, rtpInfoText)
                                }
                            } catch (e: MalformedDataException) {
                                ArraySeq.EMPTY
                            }
                            val trackTimings = ImmutableSeq.copyOf(rtpInfo)
                            val state = client.state
                            // This response is accepted only in state 1 or 2. The client then
                            // moves to state 2.
                            Checks.checkState(state == 1 || state == 2)
                            client.state = 2
                            if (client.keepAliveTask == null) {
                                // The keep-alive delay is half the session timeout: a 60000 ms
                                // timeout posts the task after 30000 ms. The started flag makes
                                // sure it is posted only once.
                                val delayMs = client.sessionTimeoutMs / 2L
                                val keepAlive = KeepAliveTask(client, delayMs)
                                client.keepAliveTask = keepAlive
                                if (!keepAlive.started) {
                                    keepAlive.started = true
                                    keepAlive.handler.postDelayed(keepAlive, delayMs)
                                }
                            }
                            // Resets pendingSeekPositionUs to -9223372036854775807, the same value
                            // the player branch uses as its default position. It then reports
                            // playback start with the range start converted from microseconds to
                            // milliseconds.
                            client.pendingSeekPositionUs = -9223372036854775807L
                            client.playbackListener.onPlaybackStarted(MediaUtil.usToMs(range.startTimeUs), trackTimings)
                            return
                        }
                        10 -> {
                            val session = headers.get("Session")
                            val transport = headers.get("Transport")
                            // Both the Session and Transport headers are required. Without either
                            // one, the MalformedDataException thrown here is reported through the
                            // catch below.
                            if (session == null || transport == null) {
                                throw MalformedDataException.createMalformed("Missing mandatory session or transport header", null)
                            }
                            val sessionHeader = RtspUtil.parseSessionHeader(session)
                            // State -1 is rejected. The session id and timeout are stored before
                            // continueSetup is called, and the keep-alive delay computed later
                            // uses that timeout.
                            Checks.checkState(client.state != -1)
                            client.state = 1
                            client.sessionId = sessionHeader.sessionId
                            client.sessionTimeoutMs = sessionHeader.timeoutMs
                            client.continueSetup()
                            return
                        }
                        else -> throw IllegalStateException()
                    }
                } catch (e: MalformedDataException) {
                    // The caught exception becomes the value of the try expression and is passed
                    // on unchanged to be wrapped.
                    e
                } catch (e: IllegalArgumentException) {
                    e
                }
                RtspClient.dispatchRtspError(client, RtspPlaybackException(error))
            }
        } else {
            // A non-status first line is a request from the server. Its method and URI are parsed,
            // and headers and body are split out the same way as for a response.
            val matcher = RtspUtil.REQUEST_LINE_PATTERN.matcher(lines[0])
            Checks.checkArgument(matcher.matches())
            val methodText = matcher.group(1)!!
            RtspUtil.parseMethod(methodText)
            val uriText = matcher.group(2)!!
            Uri.parse(uriText)
            val bodyStart = lines.indexOf("")
            Checks.checkArgument(bodyStart > 0)
            val headerLines = lines.subList(1, bodyStart)
            val headerBuilder = HeaderBuilder(18)
            headerBuilder.addLines(headerLines)
            val headers = RtspHeaders(headerBuilder)
            LineJoiner(RtspUtil.LINE_SEPARATOR, 2).join(lines.subList(bodyStart + 1, lines.size))
            // As for responses, a missing CSeq throws from the !!.
            val cseqText = headers.get("CSeq")!!
            var cseq = Integer.parseInt(cseqText)
            val owner = messageSender.client
            // The reply carries the request's CSeq together with the owner's user agent and
            // session id.
            val replyHeaders = HeaderBuilder(cseq, owner.userAgent, owner.sessionId)
            // Requests from the server are answered with 405.
            val response = RtspResponse(405, RtspHeaders(replyHeaders), "")
            val responseHeaders = response.headers
            val statusCode = response.status
            // The reply must carry CSeq. It is written as a status line, one "name: value" line
            // per header value formatted with Locale.US, an empty line, then the body, and sent as
            // a single list of lines.
            Checks.checkArgument(responseHeaders.get("CSeq") != null)
            val builder = SeqBuilder(4)
            // Only the statuses listed have a reason phrase. Any other status throws
            // IllegalArgumentException.
            val reason = when (statusCode) {
                200 -> "OK"
                461 -> "Unsupported Transport"
                500 -> "Internal Server Error"
                505 -> "RTSP Version Not Supported"
                301 -> "Move Permanently"
                302 -> "Move Temporarily"
                400 -> "Bad Request"
                401 -> "Unauthorized"
                404 -> "Not Found"
                405 -> "Method Not Allowed"
                454 -> "Session Not Found"
                455 -> "Method Not Valid In This State"
                456 -> "Header Field Not Valid"
                457 -> "Invalid Range"
                else -> throw IllegalArgumentException()
            }
            builder.add("RTSP/1.0 " + statusCode + " " + reason)
            val headerMap = responseHeaders.headerMap
            // A header name with several values gives one line per value, in the order the values
            // are stored.
            val names = headerMap.map.keys.unmodifiableIterator()
            while (names.hasNext()) {
                val name = names.next()
                val values = headerMap.get(name)
                for (index in 0 until values.size) {
                    builder.add(String.format(Locale.US, "%s: %s", name, values[index]))
                }
            }
            builder.add("")
            builder.add(response.messageBody)
            val message = builder.build()
            owner.messageChannel.send(message)
            // Keeps messageSender.nextCseq at least one past the received CSeq. For example,
            // receiving CSeq 7 while nextCseq is 5 sets it to 8, and receiving 3 leaves it at 5.
            val lastCseq = messageSender.nextCseq
            cseq++
            messageSender.nextCseq = Math.max(lastCseq, cseq)
        }
    }

    /**
     * Each branch uses target and payload only as its own kind expects. Exceptions not caught
     * inside a branch escape to the thread that runs this task.
     */
    override fun run() {
        when (kind) {
            // Passes payload unchanged as a success to the pending reply's result. Kind 16 does
            // the same.
            0 -> {
                (target as PendingReply).result.success(payload)
            }

            // Deletes the named app and completes the source with null. An IllegalStateException
            // from delete() is ignored and still counts as success. A failed lookup, or any other
            // exception, completes the source with that exception.
            1 -> {
                val appName = target as String
                val completion = payload as CompletionSource
                try {
                    val app = FirebaseAppHandle.getInstance(appName)
                    try {
                        app.delete()
                    } catch (e: IllegalStateException) {
                    }
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            // Passes the list payload as a success to the reply's result.
            2 -> {
                (target as ListReply).result.success(payload as ArrayList<*>)
            }

            // Hands the loaded Typeface to the font callback.
            3 -> {
                (target as FontCallback).onFontReady(payload as Typeface)
            }

            4 -> {
                val player = target as PlayerImpl
                val update = payload as PlaybackInfoUpdate
                // Each update acknowledges update.operationAcks operations. It is applied only when
                // no acknowledgements are still outstanding.
                player.pendingOperationAcks -= update.operationAcks
                val remaining = player.pendingOperationAcks
                // Starts as true and is cleared below when no discontinuity is pending or when the
                // position did not actually change.
                var positionDiscontinuity = true
                // A discontinuity from any update is saved on the player even when this update is
                // not applied yet, so it lasts until the acknowledgements reach zero.
                if (update.positionDiscontinuity) {
                    player.pendingDiscontinuityReason = update.discontinuityReason
                    player.pendingDiscontinuity = true
                }
                if (remaining == 0) {
                    val newTimeline = update.playbackInfo.timeline
                    // When the timeline goes from non-empty to empty, the masking window index
                    // becomes -1 and its position 0.
                    if (!player.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        player.maskingWindowIndex = -1
                        player.maskingWindowPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        // The new timeline must be a PlaylistTimeline with exactly one child
                        // timeline per media source holder. Holder i receives child i.
                        val timelines = Arrays.asList(*(newTimeline as PlaylistTimeline).timelines)
                        Checks.checkState(timelines.size == player.mediaSourceHolders.size)
                        for (index in timelines.indices) {
                            player.mediaSourceHolders[index].timeline = timelines[index]
                        }
                    }
                    var discontinuityPositionUs = -9223372036854775807L
                    if (player.pendingDiscontinuity) {
                        val info = update.playbackInfo
                        // If the period is the same and the new start equals the current position,
                        // there was no real jump, so no position discontinuity is reported.
                        if (info.periodId == player.playbackInfo.periodId && info.startPositionUs == player.playbackInfo.positionUs) {
                            positionDiscontinuity = false
                        }
                        if (positionDiscontinuity) {
                            // For a non-ad period, the period offset is added to give a window
                            // position: a start of 2,000,000 us in a period with
                            // positionInWindowUs 500,000 gives 2,500,000 us. Ad periods and empty
                            // timelines use the start position as it is.
                            if (!newTimeline.isEmpty() && !info.periodId.isAd()) {
                                val periodId: MediaPeriodId = info.periodId
                                val startPositionUs = info.startPositionUs
                                val period = player.period
                                newTimeline.getPeriodByUid(periodId.periodUid, period)
                                discontinuityPositionUs = startPositionUs + period.positionInWindowUs
                            } else {
                                discontinuityPositionUs = info.startPositionUs
                            }
                        }
                    } else {
                        discontinuityPositionUs = -9223372036854775807L
                        positionDiscontinuity = false
                    }
                    // The pending flag is cleared when the update is applied, so the next group of
                    // acknowledgements starts without a discontinuity.
                    player.pendingDiscontinuity = false
                    player.updatePlaybackInfo(
                        update.playbackInfo,
                        1,
                        positionDiscontinuity,
                        player.pendingDiscontinuityReason,
                        discontinuityPositionUs,
                        -1,
                        false
                    )
                }
            }

            // Runs the shutdown, then completes the source with null, or with the exception if
            // shutdown throws.
            5 -> {
                val task = target as ShutdownTask
                val completion = payload as CompletionSource
                try {
                    task.shutdown()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            // Reports the remote config error's message as an error with the code
            // firebase_remote_config and no details.
            6 -> {
                (target as ReplyResult).error("firebase_remote_config", (payload as RemoteConfigError).message, null)
            }

            7 -> {
                (target as ReplyResult).success(payload as ArrayList<*>)
            }

            // The finally block calls scheduleNext even if the task throws, so the serial executor
            // keeps working through its queue.
            8 -> {
                val executor = target as SerialExecutor
                val task = payload as Runnable
                try {
                    task.run()
                } finally {
                    executor.scheduleNext()
                }
            }

            // Uploads once with the transport context raised to the highest priority. Any
            // Exception is swallowed, and the latch is counted down either way, so a waiting
            // thread is released.
            9 -> {
                val uploader = target as ReportUploader
                val latch = payload as CountDownLatch
                try {
                    val transportHolder = uploader.transportHolder
                    val context = (transportHolder.context as UploadContext).withPriority(UploadPriority.HIGHEST)
                    UploadRuntime.getInstance().uploader.upload(context, 1)
                } catch (e: Exception) {
                }
                latch.countDown()
            }

            // Runs the Dart callback for the intent in the background isolate and passes the latch
            // along to it.
            10 -> {
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor
                    .executeDartCallbackInBackgroundIsolate(target as Intent, payload as CountDownLatch)
            }

            // Takes and releases the counters' lock, then sends an analytics event with id 1013
            // and the event time of the queue tracker's reading period.
            11 -> {
                val dispatcher = target as EventDispatcher
                synchronized(payload as DecoderCounters) {}
                val listener = dispatcher.listener
                val collector = listener.player.analyticsCollector
                collector.sendEvent(
                    collector.generateEventTime(collector.queueTracker.readingPeriod as MediaPeriodId),
                    1013,
                    ListenerEvent(3)
                )
            }

            // Posts the audio event to the handler of the renderer's event dispatcher. If no
            // handler is set, the event is dropped.
            12 -> {
                val callback = target as RendererCallback
                val value = payload as AudioEvent
                val dispatcher = (callback.renderer as AudioRenderer).eventDispatcher
                val handler = dispatcher.handler
                if (handler != null) {
                    handler.post(DispatchTask(dispatcher, value, 2))
                }
            }

            // Looks up the bundle for the playlist's base URI and asks it to load. The cast throws
            // if no bundle is registered for that URI.
            13 -> {
                val refresher = target as PlaylistRefresher
                val playlist = payload as HlsPlaylist
                val registry = refresher.registry
                val uri = playlist.baseUri
                ((registry.delegate as PlaylistSource).tracker.playlistBundles.get(uri) as PlaylistBundle).loadPlaylist(true)
            }

            // Clears loadPending before loading the given URI immediately.
            14 -> {
                val bundle = target as PlaylistBundle
                val uri = payload as Uri
                bundle.loadPending = false
                bundle.loadPlaylistImmediately(uri)
            }

            // Logs the violation with the fragment name, then rethrows it, so it propagates out of
            // run().
            15 -> {
                val fragmentName = target as String
                val violation = payload as PolicyViolation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
                throw violation
            }

            16 -> {
                (target as PendingReply).result.success(payload)
            }

            // Sends the JSON as a string to the channel's notifyError method. If the bridge has no
            // channel, the error is dropped.
            17 -> {
                val bridge = target as WebBridge
                val json = payload as JSONObject
                val channel = bridge.channel
                if (channel != null) {
                    channel.invokeMethod("notifyError", json.toString(), null)
                }
            }

            18 -> handleRtspMessage()

            // Writes the bytes to the sender's output stream. Any exception from the write is
            // discarded.
            19 -> {
                val sender = target as MessageSender
                val bytes = payload as ByteArray
                try {
                    sender.outputStream.write(bytes)
                } catch (e: Exception) {
                }
            }

            // Runs the whole recording on the calling thread. It creates the encoder and format,
            // starts the reader and then the encoder, marks the recorder as recording, and
            // releases the latch so the thread that started it can continue.
            20 -> {
                val recorder = target as AudioRecorder
                val listener = recorder.listener
                val startedLatch = payload as CountDownLatch
                try {
                    val factory = recorder.encoderFactory()
                    val config = recorder.config
                    val pair = factory.create(config, recorder)
                    val encoder = pair.first
                    val format = pair.second
                    val reader = AudioReader(config, format)
                    recorder.reader = reader
                    reader.audioRecord.startRecording()
                    recorder.encoder = encoder
                    encoder.start()
                    recorder.markRecording()
                    startedLatch.countDown()
                    while (recorder.isRecording()) {
                        // While paused with an encoder present, emits PAUSE and blocks on
                        // resumeSignal until it is released, then checks the loop condition again.
                        if (recorder.encoder != null && recorder.paused.get()) {
                            listener.stateSink.emit(RecordState.PAUSE)
                            recorder.resumeSignal.acquire()
                            continue
                        }
                        val activeReader = recorder.reader
                        val bytes = activeReader!!.read()
                        // An empty read is skipped without encoding, and the loop checks
                        // isRecording again.
                        if (bytes.size == 0) {
                            continue
                        }
                        val activeEncoder = recorder.encoder
                        activeEncoder!!.encode(bytes)
                    }
                } catch (e: Exception) {
                    // Setup and loop failures are reported to the listener rather than thrown.
                    listener.onError(e)
                } finally {
                    // Counting down again has no effect if the latch already reached zero, and it
                    // still releases the waiter when setup failed before the earlier countDown.
                    startedLatch.countDown()
                    // recorder.stop() runs whether the loop ends normally or with an error.
                    recorder.stop()
                }
            }

            // Sends the bytes to the holder's first element, but only when that element is
            // non-null.
            21 -> {
                val holder = target as Holder
                val bytes = payload as ByteArray
                val result = holder.first as ReplyResult?
                if (result != null) {
                    result.success(bytes)
                }
            }

            // Sends the state's value to the stream handler's result, if one is set.
            22 -> {
                val handler = target as RecorderStreamHandler
                val state = payload as RecordState
                val result = handler.result
                if (result != null) {
                    result.success(state.value)
                }
            }

            // Reports the exception to the handler's result with the code -1, its message and the
            // exception itself.
            23 -> {
                val handler = target as RecorderStreamHandler
                val error: Throwable = payload as Exception
                val result = handler.result
                if (result != null) {
                    result.error("-1", error.message, error)
                }
            }

            // First completes every callback with its paired result, then applies each token
            // refresh in the batch.
            24 -> {
                val callbacks = target as ArrayList<*>
                val requests = payload as RequestBatch
                for (item in callbacks) {
                    val pair = item as android.util.Pair<*, *>
                    val callback = pair.first as BatchCallback
                    callback.onBatchCompleted(pair.second as RequestResult)
                }
                for (refresh in requests.refreshCallbacks) {
                    val refreshResult = refresh.refreshResult
                    val token = refresh.token
                    val permissionsCallSucceeded = refresh.permissionsCallSucceeded
                    val permissions = refresh.permissions
                    val declinedPermissions = refresh.declinedPermissions
                    val expiredPermissions = refresh.expiredPermissions
                    val refreshInProgress = refresh.manager.refreshInProgress
                    val accessToken = refreshResult.accessToken
                    val expiresAt = refreshResult.expiresAt
                    val dataAccessExpirationTime = refreshResult.dataAccessExpirationTime
                    val graphDomain = refreshResult.graphDomain
                    try {
                        val tokenManager = TokenManager.Companion
                        // Applies the refresh only when a current token exists for the same user
                        // id, and only if the permissions call succeeded or the result carries a
                        // new access token or absolute expiry.
                        if (tokenManager.getInstance().currentToken != null) {
                            val current = tokenManager.getInstance().currentToken
                            if (current?.userId == token.userId &&
                                (permissionsCallSucceeded.get() || accessToken != null || expiresAt != 0)
                            ) {
                                var expires = token.expires
                                // expiresAt is an absolute expiry in seconds. expiresIn is relative
                                // to now: for example, 3600 gives an expiry of now plus 3,600,000
                                // ms. If both are 0, the old expiry is kept.
                                if (refreshResult.expiresAt != 0) {
                                    expires = Date(refreshResult.expiresAt * 1000L)
                                } else if (refreshResult.expiresIn != 0) {
                                    val now = Date().time
                                    expires = Date(refreshResult.expiresIn * 1000L + now)
                                }
                                // Values missing from the refresh keep the old token's values, and
                                // the three permission sets are replaced only when the permissions
                                // call succeeded. The refresh time is now, and
                                // dataAccessExpirationTime is in seconds: 100 becomes 100,000 ms.
                                val refreshed = AuthToken(
                                    accessToken ?: token.token,
                                    token.applicationId,
                                    token.userId,
                                    if (!permissionsCallSucceeded.get()) token.permissions else permissions,
                                    if (!permissionsCallSucceeded.get()) token.declinedPermissions else declinedPermissions,
                                    if (!permissionsCallSucceeded.get()) token.expiredPermissions else expiredPermissions,
                                    token.source,
                                    expires,
                                    Date(),
                                    if (dataAccessExpirationTime != null) Date(dataAccessExpirationTime * 1000L) else token.dataAccessExpirationTime,
                                    graphDomain ?: token.graphDomain
                                )
                                tokenManager.getInstance().setCurrentToken(refreshed, true)
                            }
                        }
                    } finally {
                        // refreshInProgress is cleared in finally, so an exception while building
                        // or storing the token does not leave the refresh marked as in progress.
                        refreshInProgress.set(false)
                    }
                }
            }

            // Marks the job as finished and does not ask for it to be rescheduled.
            25 -> {
                (target as JobInfoSchedulerService).jobFinished(payload as JobParameters, false)
            }

            26 -> {
                val provider = target as DeferredProvider
                val value = payload as ValueProvider
                // A value may be provided only once: any delegate other than EMPTY_PROVIDER means
                // one was already supplied.
                if (provider.delegate !== DeferredProvider.EMPTY_PROVIDER) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // Under the provider's lock, the pending handler is taken and cleared and the
                // delegate is set. The handler is then called outside the lock.
                val handler = synchronized(provider) {
                    val pendingHandler = provider.handler
                    provider.handler = null
                    provider.delegate = value
                    pendingHandler
                }
                handler.handle(value)
            }

            27 -> {
                val valueSet = target as LazyValueSet
                val value = payload as ValueProvider
                // Under the set's lock, a provider is queued while values is still null. Once
                // values exists, the provider is resolved right away and its value is added.
                synchronized(valueSet) {
                    if (valueSet.values == null) {
                        valueSet.providers.add(value)
                    } else {
                        valueSet.values.add(value.get())
                    }
                }
            }

            28 -> {
                val entry = target as Map.Entry<*, *>
                // The entry's key is the handler, and the event is passed straight to it.
                val event = payload as Event
                (entry.key as EventHandler).handle(event)
            }

            else -> {
                val appIdPair = target as AppIdPair
                val event = payload as LoggedEvent
                // The event is dropped while the queue class is marked as crashing. Any Throwable
                // below goes to CrashGuard instead of propagating.
                if (!CrashGuard.isObjectCrashing(EventQueue::class.java)) {
                    try {
                        val store = EventQueue.store
                        synchronized(store) {
                            // The event is added only when the store has state for this app id
                            // pair, and the store's lock is held while adding.
                            val sessionEvents = store.stateFor(appIdPair)
                            if (sessionEvents != null) {
                                sessionEvents.addEvent(event)
                            }
                        }
                        // Unless flush behavior is 2, more than 100 stored events flush at once:
                        // 101 events flush now. Otherwise, including when behavior is 2, a flush
                        // is scheduled 15 seconds later if none is already scheduled.
                        if (FlushSettings.getFlushBehavior() != 2 && EventQueue.store.eventCount() > 100) {
                            EventQueue.flush(FlushReason.EVENT_THRESHOLD)
                        } else if (EventQueue.scheduledFlush == null) {
                            EventQueue.scheduledFlush =
                                EventQueue.scheduler.schedule(EventQueue.flushRunnable, 15L, TimeUnit.SECONDS)
                        }
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(EventQueue::class.java, e)
                    }
                }
            }
        }
    }
}
