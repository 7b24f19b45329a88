/*
 * Creates threads named LoggerDispatcherThread that report uncaught exceptions to
 * LoggerExceptionHandler.
 */
package app.logging;

import java.util.concurrent.ThreadFactory;

public final class LoggerThreadFactory implements ThreadFactory {
    public static final LoggerThreadFactory INSTANCE = new LoggerThreadFactory();

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "LoggerDispatcherThread");
        thread.setName("LoggerDispatcherThread");
        thread.setUncaughtExceptionHandler(LoggerExceptionHandler.INSTANCE);
        return thread;
    }
}
