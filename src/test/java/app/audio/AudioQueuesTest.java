package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The two call playback queues through their write method.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioQueuesTest {

    /** A track whose playback does not move, so input arrives faster than it is played. */
    @Implements(AudioTrack.class)
    public static class StalledTrack extends ShadowAudioTrack {
        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            return 0;
        }
    }

    @Test
    public void reorderingQueueEmptiesTheSlotsAPacketTwoSlotsAheadSkips() {
        ReorderingAudioQueue queue = new ReorderingAudioQueue();
        byte[] packet = new byte[128];
        Arrays.fill(packet, (byte) 5);
        queue.write(packet, 32);
        // Ten packets of slot 2 force progress from slot 0 past the partly filled slot 1.
        for (int sequence = 64; sequence < 74; sequence++) queue.write(packet, sequence);
        assertEquals(2, queue.currentSlot);
        assertEquals(0, queue.slotFill[1]);
        assertEquals(0, queue.buffer[32 * 128]);
    }

    @Test
    @Config(shadows = StalledTrack.class)
    public void balancingQueueDropsBeforeTheRingOverwritesUnreadAudio() {
        BalancingAudioQueue queue = new BalancingAudioQueue();
        for (int i = 0; i < 400; i++) {
            queue.write(new byte[1000], 1000);
            assertTrue("pending bytes past the ring", (queue.writtenFrames - queue.submittedFrames) * 2 <= queue.capacity);
        }
    }
}
