package events

import android.os.Handler
import com.google.android.gms.internal.ads.z_2
import player.PlayerImpl

class EventDispatcher(val handler: Handler?, val listener: AudioListener)

interface AudioListener {
    val player: PlayerImpl
    fun onAudioEvent(value: z_2)
}
