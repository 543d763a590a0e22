/*
 * Sets up microphone recording. RecordConfig gives the output path and sample rate, 16000 by
 * default. EncoderFactory makes the file encoder together with a one-channel raw audio format at
 * that rate. AudioReader opens an AudioRecord at that format's rate with the platform's minimum
 * buffer size.
 */
package recorder

import android.media.AudioFormat.CHANNEL_IN_MONO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioRecord
import android.media.MediaFormat
import android.media.MediaRecorder
import com.google.android.gms.internal.ads.AudioRecorder
import encoder.AudioEncoder

class RecordConfig(val path: String, val sampleRate: Int = 16000)

enum class RecordState(val value: Int) { PAUSE(0), RECORD(1), STOP(2) }

object EncoderFactory {
    /** Gives the encoder for [config] and the mono PCM format the reader records in. */
    fun create(config: RecordConfig, recorder: AudioRecorder) =
        AudioEncoder(config.path) to MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, config.sampleRate, 1)
}

/** Reads mono 16-bit PCM from the microphone at the format's sample rate. */
class AudioReader(config: RecordConfig, format: MediaFormat) {
    private val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    private val size = AudioRecord.getMinBufferSize(rate, CHANNEL_IN_MONO, ENCODING_PCM_16BIT)
    private val buf = ByteArray(size)
    val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, rate, CHANNEL_IN_MONO, ENCODING_PCM_16BIT, size)

    /**
     * Copies only the bytes read: a read of 640 gives 640 bytes, and a negative error result gives
     * an empty array.
     */
    fun read() = buf.copyOf(maxOf(audioRecord.read(buf, 0, size), 0))
}
