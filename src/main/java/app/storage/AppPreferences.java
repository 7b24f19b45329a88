/*
 * Wraps one SharedPreferences held in a static field, which must be assigned before either method
 * is used. getString reads a single string with a fallback, and putAgcSettings writes a whole
 * AgcSettings as string entries in one edit. While the field is null, both throw
 * AppPreferencesNotInitializedException, unchecked, through sneakyThrow.
 */
package app.storage;

import android.content.SharedPreferences;

import app.data.settings.AgcSettings;

/**
 * Both the getter and the not-initialized exception depend on preferences being assigned before
 * first use; until then getString throws instead of falling back.
 */
public final class AppPreferences {
    /**
     * Assigned from outside this class. Read by getString, putAgcSettings and
     * LastCacheCleanWriter; the last one skips its write instead of throwing when this is null.
     */
    public static SharedPreferences preferences;

    /**
     * Shared instance through which callers reach getString, the only instance method;
     * putAgcSettings is static.
     */
    public static final AppPreferences instance = new AppPreferences();

    public final String getString(String key, String value) {
        try {
            SharedPreferences sharedPreferences = preferences;
            if (sharedPreferences == null) {
                throw new AppPreferencesNotInitializedException();
            }
            // Returns value when the key is absent, so the result is null only when value itself
            // is null.
            String string = sharedPreferences.getString(key, value);
            return string != null ? string : value;
        } catch (Throwable thrown) {
            // Rethrows the not-initialized exception, and any error from getString such as a
            // ClassCastException for a non-string entry, unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes every AGC key that StorageManagerImpl.getAgcSettings reads, each as its text, in one
     * apply. Throws while preferences is null.
     */
    public static void putAgcSettings(AgcSettings settings) {
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences == null) {
            throw sneakyThrow(new AppPreferencesNotInitializedException());
        }
        // Every entry is stored as text, booleans and numbers included, and the enum by its
        // name(), so readers must parse each one back. apply updates memory at once and writes to
        // disk later.
        sharedPreferences.edit()
                .putString("SOUND_SOURCE", settings.soundSource.name())
                .putString("AUDIO_MODE", String.valueOf(settings.audioMode))
                .putString("AUDIO_SOURCE", String.valueOf(settings.audioSource))
                .putString("USE_BUILT_IN_AGC", String.valueOf(settings.useBuiltInAgc))
                .putString("USE_BUILT_IN_ECHO_CANCELLING", String.valueOf(settings.useBuiltInEchoCancelling))
                .putString("USE_BUIL_IN_ECHO_CANCELLING", String.valueOf(settings.useBuiltInNoiseSuppressor))
                .putString("USE_AGC", String.valueOf(settings.useAgc))
                .putString("PEAK_REDUCE", String.valueOf(settings.peakReduce))
                .putString("NOISE_THRESHOLD", String.valueOf(settings.noiseThreshold))
                .putString("GAIN_RAISE", String.valueOf(settings.gainRaise))
                .putString("GAIN_REDUCE", String.valueOf(settings.gainReduce))
                .putString("NOISE_REDUCE", String.valueOf(settings.noiseReduce))
                .putString("PEAK_TIMEOUT", String.valueOf(settings.peakTimeOut))
                .putString("AVG_INT_TIME", String.valueOf(settings.avgInTime))
                .putString("AVG_OUT_TIME", String.valueOf(settings.avgOutTime))
                .putString("IDEAL_AVG", String.valueOf(settings.idealAvg))
                .putString("TIME_GAIN", String.valueOf(settings.timeGain))
                .putString("TIME_REDUCE", String.valueOf(settings.timeReduce))
                .putString("TIME_NOISE", String.valueOf(settings.timeNoise))
                .putString("GAIN_MAX", String.valueOf(settings.gainMax))
                .putString("GAIN_MIN", String.valueOf(settings.gainMin))
                .apply();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so thrown leaves with its real type. The return type only lets
        // callers write throw sneakyThrow(...) so the compiler sees that path end.
        throw (T) thrown;
    }

    /**
     * Checked exception, which is why both methods route it through sneakyThrow.
     */
    public static final class AppPreferencesNotInitializedException extends Exception {
        public AppPreferencesNotInitializedException() {
            super("AppPreferences object is not initialized. Did you call AppPreferences.init()?");
        }
    }
}
