/*
 * An IOException for RTSP session errors, built from either a message or a cause.
 */
package com.google.android.gms.internal.ads

import java.io.IOException

/** An RTSP session error. */
open class RtspPlaybackException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
