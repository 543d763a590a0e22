package com.google.android.gms.internal.ads

import java.net.URL

class sg_2(val i: Any?)

class vr(val i: Any?, val v: Any?)

/** A backend's answer: status [code], the [redirect] target and how long to wait before the next request. */
data class s4_2(val code: Int, val redirect: URL?, val nextRequestMillis: Long)
