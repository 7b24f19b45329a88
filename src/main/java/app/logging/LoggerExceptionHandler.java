package app.logging;

import android.util.Log;

/**
 * Uncaught-exception handler of the logger's pool threads (LoggerThreadFactory): the failure goes
 * to logcat only, so a broken log write never re-enters the logger.
 */
public final class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final LoggerExceptionHandler INSTANCE = new LoggerExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(thread.getName(), "Uncaught exception in logger thread", throwable);
    }
}
