package com.google.android.gms.internal.play_billing

import rtsp.RtspHeaders

/** An RTSP response: status [e], headers [i], body [v]. */
class j0_2(val e: Int, val i: RtspHeaders, val v: String)
