package com.google.android.gms.internal.play_billing

import rtsp.RtspHeaders

/** An RTSP response: [status], [headers], [messageBody]. */
class RtspResponse(val status: Int, val headers: RtspHeaders, val messageBody: String)
