package com.google.android.gms.internal.ads

import java.io.IOException

/** An RTSP session error. */
open class v51 : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
