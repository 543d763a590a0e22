package com.google.android.gms.internal.ads

import encoder.AudioEncoder
import recorder.AudioReader
import recorder.EncoderFactory
import recorder.RecordConfig
import recorder.RecordState
import recording.RecordingListener
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The recorder; RunnableTask kind 20 runs its loop. Pause: set [N]. Resume: clear [N], then release [O].
 * Stop: clear [recording], then release [O].
 */
class wc0(val i: RecordingListener, val e: RecordConfig) {
    var v: AudioReader? = null
    var w: AudioEncoder? = null
    val N = AtomicBoolean()
    val O = Semaphore(0)
    val recording = AtomicBoolean()

    fun a() = recording.get()

    fun c() {
        recording.set(true)
        i.stateSink.emit(RecordState.RECORD)
    }

    fun d() = EncoderFactory

    /** Stops and drops the reader and encoder, whichever exist, and emits STOP. */
    fun e() {
        v?.audioRecord?.run {
            stop()
            release()
        }
        w?.stop()
        v = null
        w = null
        recording.set(false)
        i.stateSink.emit(RecordState.STOP)
    }
}
