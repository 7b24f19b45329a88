package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.logging.Logger;

import kotlin.ranges.RangesKt;

import kotlin.collections.ArraysKt;

import ru.solnorix.vdv.utils.FsHelper;

/**
 * This class works with an audio stream and reorders sequence packets.
 * It maintains a buffer with slots used to store data.
 * */
public final class ReorderingAudioQueue implements AudioSink {

    // tracks currently filled slot
    public int currentSlot;
    // amount of slots used for reordering
    public final int slotCount = 8;
    // size of a buffer for slots
    public final int bufferSize = 32 * 1024;
    // buffers used to store audio data
    public final byte[] buffer = new byte[bufferSize];
    // tracks the number of added packets to each slot
    public final int[] slotFill = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    // buffer size of the track, at least 4000 bytes
    public final int minBufferSize;
    // track used to play audio
    public final AudioTrack track;

    @Override
    public void write(byte[] data, int sequence) {
        // Sequences 0..255 map onto 8 slots of 32 packets each; a larger number would index past
        // the 32768-byte buffer.
        if (sequence >= 256) {  // one audio frame has a sequence number 0 <= n < 256
            return;             // we throw out everything that is out of the range because it's unsuitable to be queued
        }

        // Each packet is 128 bytes, so slot = sequence / 32 and offset = sequence * 128; e.g.
        // sequence 70 goes to slot 2 at byte 8960.
        int slot = sequence / 32;
        int offset = sequence * 128;
        int delta = slot - currentSlot;
        // distance of the packet's slot ahead of the current slot
        int diff;
        // Wraps the distance around the ring: current slot 6 and packet slot 1 give delta -5, so
        // diff 3.
        if (delta < 0) {
            diff = delta + slotCount;
        } else {
            diff = delta % slotCount;
        }
        // packets too far ahead of the current slot are dropped
        if (diff > (slotCount * 2) / 3) {
            // With 8 slots the limit is 16 / 3 = 5, so only packets 6 or 7 slots ahead are
            // dropped.
            return;
        }
        // data must hold at least 128 bytes.
        for (int i = offset; i < offset + 128; i++) {
            buffer[i] = data[i - offset];
        }
        // A repeated sequence overwrites its bytes but is counted again.
        slotFill[slot]++;

        // A later slot forces progress after 32 / (diff + 1) packets: 16 at diff 1, 10 at diff 2,
        // 5 at diff 5.
        if (diff == 0) {
            // the current slot is played once all of its packets arrived
            if (slotFill[slot] == 32) {
                // 32 writes complete the 4096-byte slot.
                flushCurrentSlot();
            }
        } else if (slotFill[slot] >= 32 / (diff + 1)) {
            // a later slot filled up enough: play the current slot if it's mostly filled, else drop it
            if (slotFill[currentSlot] >= 21) {
                // 21 of 32 packets is about two thirds; packets that never arrived stay zero and
                // play as silence.
                flushCurrentSlot();
            } else {
                // The dropped slot is zeroed and emptied so it can be refilled when the ring comes
                // back round.
                int start = currentSlot * 4096;
                for (int i = start; i < start + 4096; i++) {
                    buffer[i] = 0;
                }
                slotFill[currentSlot] = 0;
                currentSlot = (currentSlot + 1) % slotCount;
            }
            // Either branch ends with the packet's slot as current; slots between the old current
            // slot and it are zeroed and emptied like a dropped slot.
            while (currentSlot != slot) {
                for (int i = currentSlot * 4096; i < currentSlot * 4096 + 4096; i++) {
                    buffer[i] = 0;
                }
                slotFill[currentSlot] = 0;
                currentSlot = (currentSlot + 1) % slotCount;
            }
            currentSlot = slot;
        }
    }

    // plays the current slot, clears it and moves on to the next one
    public final void flushCurrentSlot() {
        // One slot is 4096 bytes: 2048 16-bit samples, 256 ms at 8000 Hz mono.
        int start = currentSlot * 4096;
        int end = start + 4096;
        byte[] frameData = ArraysKt.sliceArray(buffer, RangesKt.until(start, end));
        // In stream mode this write blocks until the track has taken the data.
        track.write(frameData, 0, frameData.length);
        if (FsHelper.recording) {
            FsHelper.writeToInStream(frameData);
        }
        // Zeroing after playing means packets missing on this slot's next round play as silence.
        for (int i = start; i < end; i++) {
            buffer[i] = 0;
        }
        slotFill[currentSlot] = 0;
        currentSlot = (currentSlot + 1) % slotCount;
    }

    @Override
    public void release() {
        try {
            // pause and flush drop queued audio before release; on a released or uninitialized
            // track they throw IllegalStateException.
            track.pause();
            track.flush();
            track.release();
            Logger.logWithDefaults(Logger.INSTANCE, "ReorderingAudioQueue#release", "Stopped", null, false, 12);
        } catch (IllegalStateException e) {
            Logger.logWithDefaults(Logger.INSTANCE, "ReorderingAudioQueue#release", "Track is already released",
                    Logger.Importance.MEDIUM, false, 8);
        }
    }

    @Override
    public void start() {
        track.play();
        Logger.logWithDefaults(Logger.INSTANCE, "ReorderingAudioQueue#start", "Started", null, false, 12);
    }

    public ReorderingAudioQueue() {
        currentSlot = 0;
        int trackMinBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code on failure; the 4000-byte floor, 250 ms
        // of audio, covers that too.
        minBufferSize = trackMinBufferSize < 4000 ? 4000 : trackMinBufferSize;
        track = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM
        );
    }
}
