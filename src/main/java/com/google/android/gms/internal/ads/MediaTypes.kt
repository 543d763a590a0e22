package com.google.android.gms.internal.ads

/** A player update: [b] operations acknowledged, [c] carries a discontinuity of reason [d], [e] the new PlaybackInfo. */
class db1(val b: Int, val c: Boolean, val d: Int, val e: Any?)

/** Decoder counters: [h] dropped and [f] skipped buffers. */
class ga1 {
    var h = 0
    var f = 0
}

/** A renderer event. */
class z_2

/** A stream of [j] units at [e] units per second. */
class r0_2(val e: Int, val j: Long)
