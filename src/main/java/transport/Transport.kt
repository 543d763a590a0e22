package transport

import transportapi.UploadPriority

/** One backend's events at a priority: what gets scheduled and uploaded. */
data class UploadContext(val backendName: String, val priority: UploadPriority) {
    fun withPriority(priority: UploadPriority) = copy(priority = priority)
}

typealias TransportTarget = UploadContext

fun interface Uploader {
    fun upload(context: UploadContext, attempt: Int)
}

/** Holds the installed [uploader]; the host sets [instance]. */
class UploadRuntime(val uploader: Uploader) {
    companion object {
        @JvmField
        var instance: UploadRuntime? = null

        fun getInstance() = instance ?: error("Not initialized")
    }
}
