/*
 * Runs renderer callbacks as Runnables. DispatchTask casts its value to AudioEvent and passes it
 * to the dispatcher's listener only when the kind is 2; any other kind does nothing.
 */
package audio

import com.google.android.gms.internal.ads.AudioEvent
import events.EventDispatcher

class AudioRenderer(val eventDispatcher: EventDispatcher)

/** Delivers a renderer event to the dispatcher's listener; kind 2 is the audio event. */
class DispatchTask(private val dispatcher: EventDispatcher, private val value: Any?, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) dispatcher.listener.onAudioEvent(value as AudioEvent)
    }
}
