/*
 * Immutable bundle of audio capture and gain-control parameters, read and written as a whole
 * through SettingsStore.getAgcSettings and saveAgcSettings. Three constructors chain together. The
 * no-argument one passes a full bit mask to the mask constructor, which swaps each flagged
 * argument for a fixed default and forwards to the primary constructor. The primary constructor
 * does the only validation, a non-null check on soundSource. equals, hashCode and toString cover
 * all twenty-one fields in declaration order, so two instances built from the same values compare
 * equal. Every field is final, so changing one value means building a new instance.
 */
package app.data.settings;

public final class AgcSettings {

  /**
   * Never null after construction: the primary constructor rejects null, and the mask constructor
   * substitutes MICROPHONE when bit 0x1 is set.
   */
  public final app.data.settings.AgcSettings.SoundSource soundSource;

  /**
   * Android AudioManager.setMode
   */
  public final int audioMode;

  /**
   * Android AudioRecord.audioSource
   */
  public final int audioSource;

  /**
   * Specifies that the platform should implement its choice of AGC, if available
   */
  public final boolean useBuiltInAgc;

  /**
   * Specifies that the platform should implement its choice of echo cancellation, if available
   */
  public final boolean useBuiltInEchoCancelling;

  /**
   * Specifies that the platform should implement its choice of noise suppression, if available
   */
  public final boolean useBuiltInNoiseSuppressor;

  /**
   * Enable or disable Automatic Gain Control (AGC) processing
   */
  public final boolean useAgc;

  /**
   * Gain reduction factor for reducing high peaks of input signal
   */
  public final float peakReduce;

  /**
   * Noise threshold level
   */
  public final float noiseThreshold;

  /**
   * Gain increase ratio
   */
  public final float gainRaise;

  /**
   * Reduction factor of gain coefficient
   */
  public final float gainReduce;

  /**
   * Reduction ratio of gain coefficient on noise
   */
  public final float noiseReduce;

  /**
   * Timeout after detecting peak in input signal
   */
  public final int peakTimeOut;

  /**
   * Averaging time of input signal
   */
  public final int avgInTime;

  /**
   * Averaging time of output signal
   */
  public final int avgOutTime;

  /**
   * Desired average output signal
   */
  public final int idealAvg;

  /**
   * Defaults to 30 when mask bit 0x10000 is set.
   */
  public final int timeGain;

  /**
   * Defaults to 30 when mask bit 0x20000 is set.
   */
  public final int timeReduce;

  /**
   * Defaults to 100 when mask bit 0x40000 is set.
   */
  public final int timeNoise;

  /**
   * Maximum gain factor
   */
  public final float gainMax;

  /**
   * Minimum gain factor
   */
  public final float gainMin;

  /**
   * Builds the all-defaults instance. 2097151 is 0x1FFFFF, with bits 0 through 20 all set, so each
   * of the 21 arguments is replaced. That includes the null soundSource, which becomes MICROPHONE
   * before the null check could fail, so none of the zeros or false values passed here are stored.
   */
  public AgcSettings() {
    this(null, 0, 0, false, false, false, false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0, 0, 0, 0, 0, 0, 0,
            0.0F, 0.0F, 2097151);
  }

  /**
   * Stores every argument exactly as given; the numeric gains, thresholds and times get no range
   * or sign check here.
   */
  public AgcSettings(
  app.data.settings.AgcSettings.SoundSource soundSource, int audioMode, int audioSource,
          boolean useBuiltInAgc, boolean useBuiltInEchoCancelling, boolean useBuiltInNoiseSuppressor,
          boolean useAgc, float peakReduce, float noiseThreshold, float gainRaise, float gainReduce,
          float noiseReduce, int peakTimeOut, int avgInTime, int avgOutTime, int idealAvg,
          int timeGain, int timeReduce, int timeNoise, float gainMax, float gainMin) {
    // Throws before any field is assigned when soundSource is null; no other argument is checked.
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(soundSource, "soundSource");
    this.soundSource = soundSource;
    this.audioMode = audioMode;
    this.audioSource = audioSource;
    this.useBuiltInAgc = useBuiltInAgc;
    this.useBuiltInEchoCancelling = useBuiltInEchoCancelling;
    this.useBuiltInNoiseSuppressor = useBuiltInNoiseSuppressor;
    this.useAgc = useAgc;
    this.peakReduce = peakReduce;
    this.noiseThreshold = noiseThreshold;
    this.gainRaise = gainRaise;
    this.gainReduce = gainReduce;
    this.noiseReduce = noiseReduce;
    this.peakTimeOut = peakTimeOut;
    this.avgInTime = avgInTime;
    this.avgOutTime = avgOutTime;
    this.idealAvg = idealAvg;
    this.timeGain = timeGain;
    this.timeReduce = timeReduce;
    this.timeNoise = timeNoise;
    this.gainMax = gainMax;
    this.gainMin = gainMin;
  }

  /**
   * Default-arguments constructor: each set bit of mask replaces the matching argument by its default
   */
  public AgcSettings(app.data.settings.AgcSettings.SoundSource soundSource, int audioMode,
          int audioSource, boolean useBuiltInAgc, boolean useBuiltInEchoCancelling,
          boolean useBuiltInNoiseSuppressor, boolean useAgc, float peakReduce, float noiseThreshold,
          float gainRaise, float gainReduce, float noiseReduce, int peakTimeOut, int avgInTime,
          int avgOutTime, int idealAvg, int timeGain, int timeReduce, int timeNoise, float gainMax,
          float gainMin, int mask) {
    // Bit k of mask maps to the k-th argument, from soundSource at 0x1 to gainMin at 0x100000. For
    // example, mask 0x2 | 0x1000 keeps every passed value except audioMode, which becomes 3, and
    // peakTimeOut, which becomes 400. Bits above 0x100000 have no effect.
    this((mask & 1) != 0 ? SoundSource.MICROPHONE : soundSource,
            (mask & 2) != 0 ? 3 : audioMode,
            (mask & 4) != 0 ? 7 : audioSource,
            (mask & 8) != 0 ? true : useBuiltInAgc,
            (mask & 0x10) != 0 ? true : useBuiltInEchoCancelling,
            (mask & 0x20) != 0 ? true : useBuiltInNoiseSuppressor,
            (mask & 0x40) != 0 ? true : useAgc,
            (mask & 0x80) != 0 ? 0.125F : peakReduce,
            (mask & 0x100) != 0 ? 14.25F : noiseThreshold,
            (mask & 0x200) != 0 ? 0.75F : gainRaise,
            (mask & 0x400) != 0 ? 0.99981F : gainReduce,
            (mask & 0x800) != 0 ? 0.125F : noiseReduce,
            (mask & 0x1000) != 0 ? 400 : peakTimeOut,
            (mask & 0x2000) != 0 ? 30 : avgInTime,
            (mask & 0x4000) != 0 ? 30 : avgOutTime,
            (mask & 0x8000) != 0 ? 10000 : idealAvg,
            (mask & 0x10000) != 0 ? 30 : timeGain,
            (mask & 0x20000) != 0 ? 30 : timeReduce,
            (mask & 0x40000) != 0 ? 100 : timeNoise,
            (mask & 0x80000) != 0 ? 10.0F : gainMax,
            (mask & 0x100000) != 0 ? 0.125F : gainMin);
  }

  /**
   * Compares field by field and returns at the first difference. Floats go through Float.compare,
   * so NaN equals NaN and 0.0F differs from -0.0F, which keeps equals consistent with the
   * floatToIntBits values that hashCode uses.
   */
  @java.lang.Override()
  public final boolean equals(
  java.lang.Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof AgcSettings)) {
      return false;
    }
    AgcSettings other = (AgcSettings) object;
    // Enum constants are singletons, so a reference comparison is enough.
    if (soundSource != other.soundSource) {
      return false;
    }
    if (audioMode != other.audioMode) {
      return false;
    }
    if (audioSource != other.audioSource) {
      return false;
    }
    if (useBuiltInAgc != other.useBuiltInAgc) {
      return false;
    }
    if (useBuiltInEchoCancelling != other.useBuiltInEchoCancelling) {
      return false;
    }
    if (useBuiltInNoiseSuppressor != other.useBuiltInNoiseSuppressor) {
      return false;
    }
    if (useAgc != other.useAgc) {
      return false;
    }
    if (Float.compare(peakReduce, other.peakReduce) != 0) {
      return false;
    }
    if (Float.compare(noiseThreshold, other.noiseThreshold) != 0) {
      return false;
    }
    if (Float.compare(gainRaise, other.gainRaise) != 0) {
      return false;
    }
    if (Float.compare(gainReduce, other.gainReduce) != 0) {
      return false;
    }
    if (Float.compare(noiseReduce, other.noiseReduce) != 0) {
      return false;
    }
    if (peakTimeOut != other.peakTimeOut) {
      return false;
    }
    if (avgInTime != other.avgInTime) {
      return false;
    }
    if (avgOutTime != other.avgOutTime) {
      return false;
    }
    if (idealAvg != other.idealAvg) {
      return false;
    }
    if (timeGain != other.timeGain) {
      return false;
    }
    if (timeReduce != other.timeReduce) {
      return false;
    }
    if (timeNoise != other.timeNoise) {
      return false;
    }
    if (Float.compare(gainMax, other.gainMax) != 0) {
      return false;
    }
    if (Float.compare(gainMin, other.gainMin) != 0) {
      return false;
    }
    return true;
  }

  @java.lang.Override()
  public final int hashCode() {
    // soundSource is never null after construction, so this call cannot throw. Enum hashCode is
    // identity-based, so the result can change between process runs and should not be persisted.
    int result = soundSource.hashCode();
    // Folds each field with multiplier 31, in the same order that equals checks them; booleans
    // contribute 1 or 0, and int overflow simply wraps.
    result = result * 31 + audioMode;
    result = result * 31 + audioSource;
    result = result * 31 + (useBuiltInAgc ? 1 : 0);
    result = result * 31 + (useBuiltInEchoCancelling ? 1 : 0);
    result = result * 31 + (useBuiltInNoiseSuppressor ? 1 : 0);
    result = result * 31 + (useAgc ? 1 : 0);
    result = result * 31 + Float.floatToIntBits(peakReduce);
    result = result * 31 + Float.floatToIntBits(noiseThreshold);
    result = result * 31 + Float.floatToIntBits(gainRaise);
    result = result * 31 + Float.floatToIntBits(gainReduce);
    result = result * 31 + Float.floatToIntBits(noiseReduce);
    result = result * 31 + peakTimeOut;
    result = result * 31 + avgInTime;
    result = result * 31 + avgOutTime;
    result = result * 31 + idealAvg;
    result = result * 31 + timeGain;
    result = result * 31 + timeReduce;
    result = result * 31 + timeNoise;
    result = result * 31 + Float.floatToIntBits(gainMax);
    result = result * 31 + Float.floatToIntBits(gainMin);
    return result;
  }

  @java.lang.Override()
  public final java.lang.String toString() {
    // Prints every field as name=value inside AgcSettings(...), with the enum shown by its
    // constant name.
    return new StringBuilder("AgcSettings(soundSource=").append(soundSource).append(", audioMode=")
            .append(audioMode).append(", audioSource=").append(audioSource).append(", useBuiltInAgc=")
            .append(useBuiltInAgc).append(", useBuiltInEchoCancelling=").append(useBuiltInEchoCancelling)
            .append(", useBuiltInNoiseSuppressor=").append(useBuiltInNoiseSuppressor).append(", useAgc=")
            .append(useAgc).append(", peakReduce=").append(peakReduce).append(", noiseThreshold=")
            .append(noiseThreshold).append(", gainRaise=").append(gainRaise).append(", gainReduce=")
            .append(gainReduce).append(", noiseReduce=").append(noiseReduce).append(", peakTimeOut=")
            .append(peakTimeOut).append(", avgInTime=").append(avgInTime).append(", avgOutTime=")
            .append(avgOutTime).append(", idealAvg=").append(idealAvg).append(", timeGain=")
            .append(timeGain).append(", timeReduce=").append(timeReduce).append(", timeNoise=")
            .append(timeNoise).append(", gainMax=").append(gainMax).append(", gainMin=").append(gainMin)
            .append(')').toString();
  }

  /**
   * Choice of capture input; MICROPHONE is the value substituted when mask bit 0x1 is set.
   */
  public static enum SoundSource {
    MICROPHONE,
    FILE;

    SoundSource() {
    }
  }
}
