/*
 * Applies adaptive gain to 16-bit little-endian PCM frames one sample at a time, keeping all state
 * across calls. A ring of squared input samples and a decaying peak envelope decide whether the
 * gain settles, rises toward maxGain or falls toward minGain. A second ring of squared output
 * samples tracks output power against the squared target level. The gain is clamped, and cut
 * further whenever an amplified sample would leave the 16-bit range.
 */
package app.audio;

import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Automatic gain control with peak limiting for 16-bit little-endian PCM.
 */
public final class Limiter {
    /**
     * Direction the gain is currently moving; entering a new direction resets stepCount and
     * captures gainStart.
     */
    public Limiter.EnvelopeState state;
    public int peakRingIndex;
    public int rmsRingIndex;
    /**
     * Squared amplitude peak, shrinking by the fraction decayRate each sample and jumping up to
     * any louder sample.
     */
    public int peakEnvelope;
    /**
     * Running mean of peakRing, built from per-slot terms divided by the ring length.
     */
    public double peakSum;
    public final int[] peakRing;
    public double rmsSum;
    public final int[] rmsRing;
    /**
     * Square of targetLevel, compared with rmsSum, which holds squared output samples.
     */
    public final int targetPowerSq;
    public final int releaseSamples;
    public final int holdSamples;
    public double gain;
    public final float maxGain;
    public final float minGain;
    /**
     * Gain at the moment the current state began; every curve starts from this value.
     */
    public double gainStart;
    /**
     * Samples processed since the current state began; drives the exponential curves.
     */
    public int stepCount;
    public final int attackSamples;
    public final float decayRate;
    public final float ratio;

    /**
     * Returns a new array of the same length; the input frame is not modified.
     */
    public final byte[] process(byte[] frame) {
        Intrinsics.checkNotNullParameter(frame, "frame");
        byte[] out = new byte[frame.length];
        // Index of the last sample's low byte, e.g. 2 for a 4-byte frame; an empty frame gives -1,
        // so an empty array is returned.
        int lastIndex = ProgressionUtilKt.getProgressionLastElement(0, frame.length - 1, 2);
        if (lastIndex >= 0) {
            int i = 0;

            while (true) {
                int next = i + 1;
                // Low byte is masked to stay unsigned, and the high byte carries the sign, e.g.
                // bytes 0x00,0x80 give -32768.
                short sample = (short) (frame[next] << 8 | frame[i] & 255);

                // At most 32768 squared, 1073741824, so the square still fits in an int.
                int powerSq = sample * sample;
                int[] peaks = this.peakRing;
                int peakIndex = this.peakRingIndex;
                int oldPower = peaks[(peakIndex + 1) % peaks.length];
                peaks[peakIndex] = powerSq;
                this.peakSum -= (double) oldPower / peaks.length;
                this.peakSum += (double) powerSq / peaks.length;
                this.peakRingIndex = (peakIndex + 1) % peaks.length;


                // Decays by the fraction decayRate, e.g. 10000 with decayRate 0.01 becomes 9900.
                this.peakEnvelope -= (int) ((double) this.peakEnvelope * this.decayRate);
                if (powerSq > this.peakEnvelope) {
                    this.peakEnvelope = powerSq;
                }

                // No envelope spike above ratio times the mean peak power plus 1000000: the gain
                // only decays toward minGain, and only while output power is above target.
                if (!(this.peakEnvelope > this.peakSum * this.ratio + 1000000)) {

                    if (EnvelopeState.VECTOR_ZERO != this.state) {
                        this.stepCount = 0;
                        this.state = EnvelopeState.VECTOR_ZERO;
                        this.gainStart = this.gain;
                    }

                    if (this.rmsSum > this.targetPowerSq) {
                        ++this.stepCount;
                        // Example: gainStart 2, minGain 0.5, holdSamples 800, stepCount 400 gives
                        // exp(-1), about 0.37, so gain ≈ 0.5 + 1.5 × 0.37 ≈ 1.05.
                        this.gain = this.minGain + (this.gainStart - this.minGain)
                                * Math.exp((double) (-this.stepCount) / (double) this.holdSamples * this.gainStart);
                    }
                } else {
                    if (this.rmsSum < this.targetPowerSq) {
                        if (EnvelopeState.VECTOR_UP != this.state) {
                            this.stepCount = 0;
                            this.state = EnvelopeState.VECTOR_UP;
                            this.gainStart = this.gain;
                        }

                        ++this.stepCount;
                        // When stepCount equals attackSamples, ramp ≈ 0.63, so the gain has
                        // covered about 63% of the gap to maxGain.
                        double ramp = 1.0D - Math.exp((double) (-this.stepCount) / (double) this.attackSamples);
                        double range = this.maxGain - this.gainStart;
                        this.gain = this.gainStart + range * ramp;
                    }
                    if (this.rmsSum > this.targetPowerSq) {
                        if (EnvelopeState.VECTOR_DOWN != this.state) {
                            this.stepCount = 0;
                            this.state = EnvelopeState.VECTOR_DOWN;
                            this.gainStart = this.gain;
                        }

                        ++this.stepCount;
                        // Same decay as the quiet branch, but on the releaseSamples time constant.
                        this.gain = this.minGain + (this.gainStart - this.minGain)
                                * Math.exp((double) (-this.stepCount) / (double) this.releaseSamples * this.gainStart);
                    }
                }

                if (this.gain > this.maxGain) {
                    this.gain = this.maxGain;
                }

                // The floor is half of minGain, so gain may sit below minGain.
                if (this.gain < this.minGain / 2) {
                    this.gain = this.minGain / 2;
                }

                double amplified = sample * this.gain;
                // Rescales so the sample lands under full scale with 5000 headroom, e.g. sample
                // 20000 at gain 2 gives 40000, gain becomes 32767/45000×2 ≈ 1.46 and output ≈
                // 29127; the lowered gain persists into later samples.
                if (amplified > 32767.0) {
                    this.gain = 32767 / (amplified + 5000) * this.gain;
                    amplified = sample * this.gain;
                }

                if (amplified < -32768.0) {
                    // Both operands are negative here, so the correction factor stays positive.
                    this.gain = -32768 / (amplified - 5000) * this.gain;
                    amplified = sample * this.gain;
                }

                int outSample = (int) amplified;
                int outPower = outSample * outSample;
                int[] rms = this.rmsRing;
                int rmsIndex = this.rmsRingIndex;
                int oldRms = rms[(rmsIndex + 1) % rms.length];
                rms[rmsIndex] = outPower;
                this.rmsSum -= oldRms / rms.length;
                this.rmsSum += outPower / rms.length;
                this.rmsRingIndex = (rmsIndex + 1) % rms.length;
                // Truncated output is cast to short and written back as low byte then high byte.
                short limited = (short) outSample;
                out[i] = (byte) (limited & 255);
                out[next] = (byte) ((limited >> 8) & 255);
                if (i == lastIndex) {
                    return out;
                }

                i += 2;
            }
        }

        return out;
    }

    /**
     * Ring lengths and sample counts are each window argument times 8; a zero peak or rms window
     * gives a zero-length ring, and process then throws ArithmeticException from the modulo.
     */
    public Limiter(float decayRate, float ratio, int peakEnvelopeWindow, int rmsWindow, int attackWindow, int releaseWindow, int holdWindow, float maxGain, float minGain, int targetLevel) {
        this.decayRate = decayRate;
        this.ratio = ratio;
        this.maxGain = maxGain;
        this.minGain = minGain;
        this.peakRing = new int[peakEnvelopeWindow * 8];
        this.rmsRing = new int[rmsWindow * 8];
        this.targetPowerSq = targetLevel * targetLevel;
        this.attackSamples = attackWindow * 8;
        this.releaseSamples = releaseWindow * 8;
        this.holdSamples = holdWindow * 8;
        this.gain = 1.0;
        this.gainStart = 1.0;
        this.state = EnvelopeState.VECTOR_ZERO;
    }

    /**
     * Gain direction: ZERO holds or decays, UP rises to maxGain, DOWN falls to minGain.
     */
    public static enum EnvelopeState {
        VECTOR_ZERO,
        VECTOR_UP,
        VECTOR_DOWN;
    }
}
