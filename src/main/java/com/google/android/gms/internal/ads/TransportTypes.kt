package com.google.android.gms.internal.ads

import eventstore.EventStore
import scheduling.WorkScheduler
import java.net.URL

/** Marks the dropped-event metrics of [store] as uploaded. */
class MetricsUploader(val store: EventStore)

/** Schedules the pending work of [store] with [scheduler]. */
class WorkInitializer(val store: EventStore, val scheduler: WorkScheduler)

/** A backend's answer: status [code], the [redirect] target and how long to wait before the next request. */
data class BackendResponse(val code: Int, val redirect: URL?, val nextRequestMillis: Long)
