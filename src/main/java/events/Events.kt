/*
 * Pairs an optional Android Handler with the audio listener that audio events reach; the listener
 * also exposes its player.
 */
package events

import android.os.Handler
import com.google.android.gms.internal.ads.AudioEvent
import player.PlayerImpl

class EventDispatcher(val handler: Handler?, val listener: AudioListener)

interface AudioListener {
    val player: PlayerImpl
    fun onAudioEvent(value: AudioEvent)
}
