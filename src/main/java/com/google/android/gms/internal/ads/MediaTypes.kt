/*
 * Plain value types for player updates, decoder counters, audio events and stream metadata; the
 * two counters start at zero and are changed in place.
 */
package com.google.android.gms.internal.ads

import player.PlaybackInfo

/** A player update: [operationAcks] operations acknowledged, [positionDiscontinuity] of reason [discontinuityReason], the new [playbackInfo]. */
class PlaybackInfoUpdate(val operationAcks: Int, val positionDiscontinuity: Boolean, val discontinuityReason: Int, val playbackInfo: PlaybackInfo)

/** Decoder counters: [droppedBufferCount] dropped and [skippedOutputBufferCount] skipped buffers. */
class DecoderCounters {
    var droppedBufferCount = 0
    var skippedOutputBufferCount = 0
}

/** An audio renderer event. */
class AudioEvent

/** A stream of [totalSamples] samples at [sampleRate] samples per second. */
class StreamMetadata(val sampleRate: Int, val totalSamples: Long)
