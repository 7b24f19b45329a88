package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.logging.Logger;

import kotlin.jvm.internal.Intrinsics;

import ru.solnorix.vdv.utils.FsHelper;

/**
 * Feeds 8 kHz mono 16-bit PCM to a voice-call AudioTrack through a ring buffer, padding with
 * silence when input runs short and dropping pending data when it piles up. Fields ending in
 * Frames count samples; sizes and indices count bytes.
 */
public final class BalancingAudioQueue implements AudioSink {


	private static final int SAMPLE_FREQ = 8000;
	private static final int BYTES_IN_ELEMENT = 2;


	public final byte ringBuffer[];
	public final AudioTrack track;

	public int readIndex;
	public int writeIndex;
	public int writtenFrames;
	public int submittedFrames;


	public boolean isPrebuffering = true;

	public final int bufferSize;
	public final int capacity;

	public int lastPlaybackPosition;
	public int fillStep = 4;
	public int fillHighMs = 8000;
	public int fillLowMs = 5000;

	public int lastAdjustPosition;
	public int adjustStep = 4;
	public int adjustHighMs = 8000;
	public int adjustLowMs = 5000;


	public BalancingAudioQueue() {

		int minSize = AudioTrack.getMinBufferSize(SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		// Track buffer is at least 4000 bytes
		int audioBufferSize = minSize < 4000 ? (4000 - minSize) + minSize : minSize;
		// At least 320000 bytes: 160000 samples, or 20 s at 8000 Hz.
		int minimalCapacity = minSize < 320000 ? minSize + (320000 - minSize) : minSize;

		this.bufferSize = audioBufferSize;
		this.capacity = minimalCapacity;
		this.ringBuffer = new byte[minimalCapacity];

		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);

	}

	@Override
	public void release() {
		// Pause and flush drop queued audio before release; a second release throws
		// IllegalStateException, which is only logged.
		try {
			track.pause();
			track.flush();
			track.release();
			// Mask 12 makes importance DEFAULT and writeToFile true, so the false passed here is
			// not used.
			Logger.log$default(Logger.INSTANCE, "BalancingAudioQueue#release", "Stopped", null, false, 12);
		} catch (IllegalStateException e) {
			// Mask 8 writes this line to the log file as well.
			Logger.log$default(Logger.INSTANCE, "BalancingAudioQueue#release", "Track is already released",
					Logger.Importance.MEDIUM, false, 8);
		}
	}


	@Override
	public void write(byte[] data, int size) {
		Intrinsics.checkNotNullParameter(data, "data");
		try {

			// *** WriteBuffer: writing data to ring buffer ***

			for (byte b : data) {
				// Nothing checks against readIndex; writing more than capacity unread bytes
				// overwrites the oldest ones.
				ringBuffer[writeIndex] = b;
				writeIndex = (writeIndex + 1) % capacity;
			}
			writtenFrames += data.length / BYTES_IN_ELEMENT;
			// *** WriteBuffer end ***


			// *** First prebuffering and write to track once ***

			if (isPrebuffering) {
				// writtenFrames is in samples and bufferSize in bytes, so prebuffering ends once
				// more than bufferSize samples have arrived, and bufferSize bytes are sent.
				if (writtenFrames > bufferSize) {
					byte[] source = new byte[bufferSize];
					for (int i = 0; i < bufferSize; i++) {
						source[i] = ringBuffer[readIndex];
						readIndex = (readIndex + 1) % capacity;
					}
					track.write(source, 0, bufferSize);
					submittedFrames += bufferSize / BYTES_IN_ELEMENT;
					isPrebuffering = false;
				}

				return;
			}
			// *** Padding part start ***

			int playbackHeadPosition = track.getPlaybackHeadPosition();
			// The left side is the number of samples waiting in the ring; submittedFrames minus
			// playbackHeadPosition is the number queued in the track.
			if (writtenFrames - submittedFrames > 0) {
				if (submittedFrames - playbackHeadPosition < bufferSize / 2) {

					// Refilling the track when less than half of its buffer is queued
					int handicap = bufferSize / 8;
					// Bytes that bring the track queue back to half of bufferSize: bufferSize 4000
					// with 1500 samples queued gives (1500 - 2000) × -2 = 1000.
					int sizeToWrite = (submittedFrames - playbackHeadPosition - bufferSize / 2) * -BYTES_IN_ELEMENT;
					// Above one eighth queued, wait for enough real data; silence is added only
					// when the queue is lower.
					if (submittedFrames - playbackHeadPosition > handicap) {
						if (writtenFrames - submittedFrames >= sizeToWrite / BYTES_IN_ELEMENT) {
							writeBuffer(sizeToWrite);
							return;
						}
						return;
					}

					if (writtenFrames - submittedFrames >= sizeToWrite / BYTES_IN_ELEMENT) {
						writeBuffer(sizeToWrite);

						return;
					}

					// Not enough buffered data: pad with silence
					fillSilence(sizeToWrite);

				} else {
					// Pending data near the ring's capacity triggers dropping.
					if ((writtenFrames - submittedFrames) * BYTES_IN_ELEMENT >= capacity - bufferSize * 2) {
						// When ring buffer is running full
						adjustFromPlayback();
					}
				}
			} else {

				// Padding (while track submitted buffer is less than 1/8 of bufferSize)

				if (submittedFrames - playbackHeadPosition < bufferSize / 8) {
					// Nothing is pending here, so once fewer than bufferSize/8 samples remain
					// queued, the track is topped up to half its buffer with silence.
					int sizeToWritePadding =
							(bufferSize / 2 - (submittedFrames - playbackHeadPosition)) * BYTES_IN_ELEMENT;
					fillSilence(sizeToWritePadding);

				}
			}

		} catch (IllegalStateException e) {
			throw new IllegalStateException("Trying to push data to audio track with state: " + track.getState());
		}
	}

	/**
	 * Fills track's buffer with data from ring buffer
	 *
	 * @param size amount of bytes
	 */
	public final void writeBuffer(int size) {

		// *** WriteBuffer: writing data to audio track, read from ring buffer ***

		byte[] source = new byte[size];
		// AudioTrack.write in stream mode blocks until the bytes are queued.
		for (int i = 0; i < size; i++) {
			source[i] = ringBuffer[readIndex];
			readIndex = (readIndex + 1) % capacity;
		}
		track.write(source, 0, size);
		submittedFrames += size / BYTES_IN_ELEMENT;
		// The recording gets exactly what the track receives, silence included.
		if (FsHelper.recording) {
			FsHelper.writeToInStream(source);
		}

	}

	/**
	 * Pads the ring buffer with silence, then fills track's buffer from it
	 *
	 * @param size amount of bytes
	 */
	public final void fillSilence(int size) {

		// = Common settings =
		int playbackHeadPosition = track.getPlaybackHeadPosition();
		// Integer division comes before ×1000, so under 8000 elapsed samples reads as 0 ms and
		// 12000 reads as 1000 ms. When it is 0, the ratio below is Infinity or NaN.
		int elapsedMs = (playbackHeadPosition - lastPlaybackPosition) / SAMPLE_FREQ * 1000;

		// = Timings =
		if (elapsedMs < fillLowMs && fillStep * bufferSize / BYTES_IN_ELEMENT / SAMPLE_FREQ * 1000 < 1500) {
			fillStep += 1;
		}
		if (elapsedMs > fillHighMs) {
			fillStep -= 1;
		}
		lastPlaybackPosition = playbackHeadPosition;

		int stepMs = fillStep * bufferSize / BYTES_IN_ELEMENT / SAMPLE_FREQ * 1000;
		if ((float) stepMs / elapsedMs > 0.1f && stepMs < 1500) {
			// Thresholds shift by 1125 and 500 on every call, with no bound.
			fillLowMs += 1125;
			fillHighMs -= 500;
		} else {
			fillLowMs -= 500;
			fillHighMs += 1125;
		}

		// Writing zeros into the ring buffer
		int scaledSize = fillStep * bufferSize;
		int i = 0;

		for (int count = scaledSize; i < count; ++i) {
			ringBuffer[writeIndex] = 0;
			writeIndex = (writeIndex + 1) % capacity;
		}
		writtenFrames += fillStep * bufferSize / BYTES_IN_ELEMENT;

		// Reads from readIndex, so older pending data goes out before the new silence.
		writeBuffer(size);
	}


	/**
	 * Drops part of the ring buffer's pending data depending on playback progress
	 */
	public final void adjustFromPlayback() {

		// = Common calculations =
		int playbackHeadPosition = track.getPlaybackHeadPosition();
		int elapsedMs = (playbackHeadPosition - lastAdjustPosition) / SAMPLE_FREQ * 1000;

		// = Timings =
		if (elapsedMs < adjustLowMs && adjustStep * bufferSize / BYTES_IN_ELEMENT / SAMPLE_FREQ * 1000 < 12000) {
			// adjustStep grows by 3 while below 12000 ms of audio.
			adjustStep += 3;
		}
		if (elapsedMs > adjustHighMs) {
			adjustStep -= 1;
		}
		lastAdjustPosition = playbackHeadPosition;

		int stepMs = adjustStep * bufferSize / BYTES_IN_ELEMENT / SAMPLE_FREQ * 1000;
		if ((float) stepMs / elapsedMs > 0.2f && stepMs < 12000) {
			adjustLowMs += 1125;
			adjustHighMs -= 500;
		} else {
			adjustLowMs -= 500;
			adjustHighMs += 1125;
		}

		// == Move the write position back by adjustStep * bufferSize bytes ==
		writeIndex -= adjustStep * bufferSize;

		if (writeIndex < 0) {
			writeIndex += capacity;
		}

		writtenFrames -= adjustStep * bufferSize / BYTES_IN_ELEMENT;

	}

	@Override
	public void start() {
		// Starts playing whatever was prebuffered.
		track.play();
		Logger.log$default(Logger.INSTANCE, "BalancingAudioQueue#start", "Started", null, true, 4);
	}

}
