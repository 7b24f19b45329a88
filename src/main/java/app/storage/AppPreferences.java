package app.storage;

import android.content.SharedPreferences;

/**
 * Both the getter and the not-initialized exception depend on preferences being assigned before
 * first use; until then getStringOrDefault throws instead of falling back.
 */
public final class AppPreferences {
    public static SharedPreferences preferences;

    public static final AppPreferences instance = new AppPreferences();

    /**
     * A null stored string also falls back to value.
     */
    public final String getStringOrDefault(String key, String value) {
        try {
            SharedPreferences sharedPreferences = preferences;
            if (sharedPreferences == null) {
                throw new AppPreferencesNotInitializedException();
            }
            String string = sharedPreferences.getString(key, value);
            return string != null ? string : value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged, checked or not.
        throw (T) thrown;
    }

    public static final class AppPreferencesNotInitializedException extends Exception {
        public AppPreferencesNotInitializedException() {
            super("AppPreferences object is not initialized. Did you call AppPreferences.init()?");
        }
    }
}
