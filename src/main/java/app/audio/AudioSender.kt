/*
 * Captures audio on a dedicated thread and hands it to onDataReady in frameSize chunks, taken
 * either from an AudioRecord or, in a loop, from a bundled raw resource. startReading builds an
 * AudioSendingThread, whose constructor creates the recorder, and starts it. stopReading only
 * clears the thread's volatile running flag, so the loop ends at its next check and run's finally
 * block does the cleanup: it abandons audio focus, releases the recorder and effects, and restores
 * the audio mode. While running, microphone data can pass through a Limiter built from
 * AgcSettings, and platform gain, echo and noise effects are attached to the recorder session.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import app.data.settings.AgcSettings
import app.logging.Logger
import java.util.LinkedList
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.Application

class AudioSender(
    val sampleRate: Int,
    val channelConfig: Int,
    val audioFormat: Int,
    val frameSize: Int,
    val agcSettings: AgcSettings,
    private val onDataReady: (ByteArray) -> Unit,
) {
    /**
     * Holds the most recently started thread; stopReading sets it to null without waiting, so a
     * callback already in progress on the old thread can still finish after a new thread starts.
     */
    var thread: AudioSendingThread? = null
        private set
    private val logTag = "AudioThread"

    fun startReading() {
        val logPrefix = "$logTag#startReading"

        // Returns early while the current thread still reports running, so repeated calls do not
        // start a second reader.
        if (thread?.running == true) return
        // If the constructor throws because the recorder did not initialize, thread keeps its
        // previous value and the exception reaches the caller.
        AudioSendingThread().also { thread = it }.start()
        Logger.log(logPrefix, "Started")
    }

    fun stopReading() {
        val logPrefix = "$logTag#stopReading"

        // Only the flag changes here; the thread notices it at its next check and cleans up by
        // itself.
        if (thread?.running != true) return
        thread?.running = false
        thread = null

        Logger.log(logPrefix, "Stopped")
    }

    inner class AudioSendingThread : Thread() {
        private val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

        // Round the minimum buffer size up to a multiple of the frame size
        private val alignedBufferSize = run {
            var alignedBufferSize = minBufferSize
            // For example, a minimum of 3528 bytes with a frameSize of 640 is raised to 3840, the
            // next multiple of 640.
            while (alignedBufferSize % frameSize != 0) alignedBufferSize++
            alignedBufferSize
        }

        /**
         * Created when the thread object is constructed, on the caller's thread rather than in
         * run, using the audio source from AgcSettings and the aligned buffer size.
         */
        private val recorder = AudioRecord(
            agcSettings.audioSource,
            sampleRate,
            channelConfig,
            audioFormat,
            alignedBufferSize
        ).apply {
            // Throwing here makes the AudioSendingThread constructor fail, so startReading throws
            // before assigning or starting a thread.
            // The native recorder is released first.
            if (state != AudioRecord.STATE_INITIALIZED) release()
            if (state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException()
        }

        /**
         * Written by the caller of stopReading and read by the loop on this thread.
         * True from construction, so a stopReading before the loop starts is not lost.
         */
        @Volatile
        var running = true

        /**
         * Cuts data into consecutive frameSize chunks and zero-pads the last one; 700 bytes with a
         * frameSize of 320 give three frames, the third holding 60 data bytes and 260 zeros, and
         * empty input gives an empty array. Every frame is a new array, so callers never receive
         * the reused read buffer.
         */
        private fun splitIntoFrames(data: ByteArray): Array<ByteArray> {
            val result = LinkedList<ByteArray>()
            var index = 0
            while (index * frameSize < data.size) {
                val frame = ByteArray(frameSize) { 0 }
                for (i in 0 until frameSize) {
                    if (index * frameSize + i >= data.size) break
                    frame[i] = data[index * frameSize + i]
                }
                result += frame
                index++
            }

            return result.toTypedArray()
        }

        override fun run() {
            super.run()
            name = "AudioReader"

            val logPrefix = "$logTag#run"
            Logger.log(logPrefix, "AudioReader started", Logger.Importance.DEFAULT)

            // Built once per run; the loop applies it only to microphone input, never to the
            // looped resource.
            val limiter = if (agcSettings.useAgc) {
                Limiter(
                    agcSettings.peakReduce,
                    agcSettings.noiseThreshold,
                    agcSettings.avgInTime,
                    agcSettings.avgOutTime,
                    agcSettings.timeGain,
                    agcSettings.timeReduce,
                    agcSettings.timeNoise,
                    agcSettings.gainMax,
                    agcSettings.gainMin,
                    agcSettings.idealAvg
                )
            } else null

            val context = Application.context

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            val oldMode = audioManager?.mode ?: AudioManager.MODE_NORMAL

            audioManager?.let {
                // API 26 and later use an AudioFocusRequest with voice-communication attributes,
                // and older versions use the stream-based call with the shared listener. A refusal
                // is only logged, and capture continues either way.
                val focusGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                        .build()

                    it.requestAudioFocus(
                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(audioAttributes)
                            .build()
                    )
                } else it.requestAudioFocus(
                    AudioFocusListener.INSTANCE, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )

                if (focusGranted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Logger.log(logPrefix, "Audio focus not granted", Logger.Importance.DEFAULT)
                }

                // Any configured mode other than MODE_IN_CALL results in MODE_IN_COMMUNICATION.
                it.mode = if (agcSettings.audioMode == AudioManager.MODE_IN_CALL)
                    AudioManager.MODE_IN_CALL else AudioManager.MODE_IN_COMMUNICATION
            }

            // Each effect is attached only when its setting asks for it and the device reports it
            // available. create can still return null, which the safe calls below tolerate.
            val agc = agcSettings.useBuiltInAgc && AutomaticGainControl.isAvailable()
            val agcRecorder = if (agc) AutomaticGainControl.create(recorder.audioSessionId) else null
            agcRecorder?.setEnabled(true)

            val echoCancelling = agcSettings.useBuiltInEchoCancelling && AcousticEchoCanceler.isAvailable()
            val echoCancellingRecorder = if (echoCancelling) AcousticEchoCanceler.create(recorder.audioSessionId) else null
            echoCancellingRecorder?.setEnabled(true)

            val noiseSuppressor = agcSettings.useBuiltInNoiseSuppressor && NoiseSuppressor.isAvailable()
            val noiseSuppressorRecorder = if (noiseSuppressor) NoiseSuppressor.create(recorder.audioSessionId) else null
            noiseSuppressorRecorder?.setEnabled(true)

            // Any source other than the microphone plays the bundled wave resource in a loop
            val fake = agcSettings.soundSource != AgcSettings.SoundSource.MICROPHONE
            val fakeStream = if (fake) context.resources.openRawResource(R.raw.wave) else null

            // For microphone input fakeData is a zeroed frameSize buffer that the loop never
            // reads.
            val fakeData = if (fakeStream != null) {
                var fakeData = fakeStream.readBytes()
                fakeStream.close()
                val fakeDataSize = (fakeData.size - 44).coerceAtLeast(0) // skip the WAV file header (44 bytes)
                // takeLast keeps the trailing bytes, so a resource shorter than the header becomes
                // empty.
                fakeData = fakeData.takeLast(fakeDataSize).toByteArray()
                fakeData
            } else ByteArray(frameSize)

            try {
                // The recorder only starts for the microphone, and the finally block stops and
                // releases it under the same condition; for other sources it only releases it.
                if (!fake) recorder.startRecording()
                val data = ByteArray(frameSize)
                var fakeDataIndex = 0
                while (running) {
                    if (!fake) recorder.read(data, 0, data.size)
                    else for (i in 0 until data.size) {
                        data[i] = fakeData[fakeDataIndex++]
                        fakeDataIndex %= fakeData.size
                    }
                    val processed = if (fake || limiter == null) data else limiter.process(data)
                    val frames = splitIntoFrames(processed)
                    try {
                        for (frame in frames) {
                            // Checked for each frame, so a stop request takes effect between
                            // frames instead of after the whole batch.
                            if (!running) break
                            onDataReady(frame)
                        }
                        if (fake) {
                            // Paces the looped resource, since nothing else blocks in that case;
                            // with a frameSize of 320 and one frame the thread sleeps 20 ms.
                            sleep((frameSize / 16).toLong() * frames.size)
                            Logger.debugOnly(logPrefix, "Slept for ${(frameSize / 16).toLong() * frames.size} milliseconds")
                        }
                    } catch (ex: Exception) {
                        Logger.log(logPrefix, ex.stackTraceToString(), Logger.Importance.HIGH)
                        break
                    }
                }
            } catch (ex: Exception) {
                Logger.log(logPrefix,
                    "Exception occurred in AudioSendingThread: ${ex.message}\n${ex.stackTraceToString()}", Logger.Importance.HIGH)
            } finally {
                audioManager?.abandonAudioFocus(AudioFocusListener.INSTANCE)

                if (!fake) {
                    recorder.stop()
                    recorder.release()
                }
                if (fake) recorder.release()

                // Effects are released after the recorder, and the mode read at the start of run
                // is restored last.
                noiseSuppressorRecorder?.release()
                echoCancellingRecorder?.release()
                agcRecorder?.release()

                audioManager?.mode = oldMode
                Logger.log(logPrefix, "Audio thread finished", Logger.Importance.DEFAULT)
            }
        }
    }
}
