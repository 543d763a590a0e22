/*
 * Owns one recording session: the reader and encoder, the paused flag and the semaphore that wakes
 * a paused loop, and the recording flag. markRecording sets the flag and then emits RECORD. stop
 * tears down whichever of the reader and encoder exist and emits STOP, so it may run before either
 * was ever made.
 */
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
 * The recorder; RunnableTask kind 20 runs its loop. Pause: set [paused]. Resume: clear [paused], then release
 * [resumeSignal]. Stop: clear [recording], then release [resumeSignal].
 */
class AudioRecorder(val listener: RecordingListener, val config: RecordConfig) {
    var reader: AudioReader? = null
    var encoder: AudioEncoder? = null
    val paused = AtomicBoolean()
    val resumeSignal = Semaphore(0)
    val recording = AtomicBoolean()

    fun isRecording() = recording.get()

    fun markRecording() {
        recording.set(true)
        listener.stateSink.emit(RecordState.RECORD)
    }

    fun encoderFactory() = EncoderFactory

    /** Stops and drops the reader and encoder, whichever exist, and emits STOP. */
    fun stop() {
        // Release follows stop, so this AudioRecord cannot be used again, and a new reader is
        // needed to record again.
        reader?.audioRecord?.run {
            stop()
            release()
        }
        encoder?.stop()
        reader = null
        encoder = null
        recording.set(false)
        listener.stateSink.emit(RecordState.STOP)
    }
}
