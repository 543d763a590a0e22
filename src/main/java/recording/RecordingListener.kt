package recording

import recorder.RecordState

fun interface StateSink {
    fun emit(state: RecordState)
}

interface RecordingListener {
    val stateSink: StateSink

    fun onError(e: Exception)
}
