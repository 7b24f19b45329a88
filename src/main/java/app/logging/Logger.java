/*
 * Logger methods fall into two families that share one static scope. The log, mark and mask-taking
 * overloads end in log(tag, message, importance, writeToFile), which checks its arguments on the
 * caller's thread and launches a LogAction. The debugOnly, debug and trace overloads end in
 * debugOnly, which launches a DebugOnlyAction in the same way. A LogAction picks the logcat call
 * from the Importance ordinal and, when asked, appends a prefixed line to the log file through
 * FsHelper. The calling thread never waits for either action.
 */
package app.logging;

import android.util.Log;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.solnorix.vdv.Application;
import ru.solnorix.vdv.utils.FsHelper;

/**
 * Writes to logcat and optionally a log file; the work is handed as a LogAction to a scope built
 * over its own cached thread pool.
 */
public final class Logger {
    /**
     * INSTANCE is assigned before the static block sets dispatcher and scope. This is harmless
     * because building the instance touches neither of them.
     */
    public static final Logger INSTANCE = new Logger();
    /**
     * This one dispatcher, over the cached pool, runs every coroutine this class launches.
     */
    public static final ExecutorCoroutineDispatcher dispatcher;
    /**
     * Every log and debugOnly call launches into this scope, and nothing joins those coroutines,
     * so a call returns as soon as the launch is queued.
     */
    public static final CoroutineScope scope;

    /**
     * Mask bits mark omitted arguments: 4 sets importance to DEFAULT, 8 sets writeToFile to true.
     * Mask 12 with (null, false) logs at DEFAULT and still writes to the file.
     */
    public static void log$default(Logger logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        if ((mask & 4) != 0) {
            importance = Importance.DEFAULT;
        }

        if ((mask & 8) != 0) {
            writeToFile = true;
        }

        logger.log(tag, message, importance, writeToFile);
    }

    /**
     * The overloads here and at the next three mask-taking methods pass everything through
     * unchanged to log$default, so the same mask rules apply: mask 0 keeps both given values as
     * they are.
     */
    public static void log(Logger logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        log$default(logger, tag, message, importance, writeToFile, mask);
    }

    public static void logWithDefaults(Logger logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        log$default(logger, tag, message, importance, writeToFile, mask);
    }

    public static void logWithDefaults$default(Logger logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        log$default(logger, tag, message, importance, writeToFile, mask);
    }

    public static void logDefaults(Logger logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        log$default(logger, tag, message, importance, writeToFile, mask);
    }

    /**
     * Logs at DEFAULT and writes to the file, with the same result as log$default with mask 12.
     */
    public static void log(String tag, String message) {
        INSTANCE.log(tag, message, Importance.DEFAULT, true);
    }

    public static void log(String tag, String message, Importance importance) {
        INSTANCE.log(tag, message, importance, true);
    }

    /**
     * Behaves exactly like the two-argument log.
     */
    public static void mark(String tag, String message) {
        INSTANCE.log(tag, message, Importance.DEFAULT, true);
    }

    /**
     * The three null checks run on the caller's thread before the launch, so a null tag throws
     * there and no coroutine starts. Everything after the launch runs later on a pool thread.
     */
    public final void log(String tag, String message, Importance importance, boolean writeToFile) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(importance, "importance");
        // Each call launches its own coroutine, and a cached pool can run two of them on different
        // threads at once, so two messages may reach logcat and the file in either order.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LogAction(importance, tag, message, writeToFile, null));
    }

    /**
     * Same mask bits as log$default, but bit 8 defaults writeToFile to false.
     */
    public static void debugOnly$default(Logger logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        if ((mask & 4) != 0) {
            importance = Importance.DEFAULT;
        }

        if ((mask & 8) != 0) {
            writeToFile = false;
        }

        logger.debugOnly(tag, message, importance, writeToFile);
    }

    /**
     * Passes the mask through unchanged to debugOnly$default.
     */
    public static void debugOnlyWithDefaults(Logger logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        debugOnly$default(logger, tag, message, importance, writeToFile, mask);
    }

    /**
     * This overload and the next three all pass writeToFile as false, whatever the caller logs.
     */
    public static void debugOnly(String tag, String message) {
        INSTANCE.debugOnly(tag, message, Importance.DEFAULT, false);
    }

    public static void debugOnly(String tag, String message, Importance importance) {
        INSTANCE.debugOnly(tag, message, importance, false);
    }

    public static void debug(String tag, String message, Importance importance) {
        INSTANCE.debugOnly(tag, message, importance, false);
    }

    public static void trace(String tag, String message, Importance importance) {
        INSTANCE.debugOnly(tag, message, importance, false);
    }

    /**
     * Uses the same null checks and launch pattern as log, but launches a DebugOnlyAction.
     */
    public final void debugOnly(String tag, String message, Importance importance, boolean writeToFile) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(importance, "importance");
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DebugOnlyAction(importance, tag, message, writeToFile, null));
    }

    static {
        // Threads are created on demand and reused while idle; LoggerThreadFactory names them.
        ExecutorService executor = Executors.newCachedThreadPool(LoggerThreadFactory.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(executor, "newCachedThreadPool { ru\u2026edThreadPool thread\n    }");
        // Wraps the pool as a coroutine dispatcher, so launched work runs on the logger's own
        // threads.
        dispatcher = ExecutorsKt.from(executor);
        // No Job is given, so CoroutineScope adds one, and every launched log coroutine becomes
        // its child.
        scope = CoroutineScopeKt.CoroutineScope(dispatcher);
    }

    @DebugMetadata(
            c = "ru.solnorix.vdv.utils.Logger$log$1",
            f = "Logger.kt",
            l = {},
            m = "invokeSuspend"
    )
    public static final class LogAction extends SuspendLambda implements Function2<Object, Object, Object> {
        // The four fields are set once by the constructor and read by both invoke and
        // invokeSuspend.
        public final String tag;
        public final String message;
        public final Importance importance;
        public final boolean writeToFile;

        // invoke logs inline in the same way as invokeSuspend, without going through create. Its
        // receiver scope is cast but not used.
        @Override
        public Object invoke(Object receiver, Object completion) {
            CoroutineScope coroutineScope = (CoroutineScope) receiver;
            Continuation continuation = (Continuation) completion;
            Importance level = this.importance;
            String logTag = this.tag;
            String text = this.message;
            boolean toFile = this.writeToFile;
            if (continuation != null) {
                continuation.getContext();
            }
            // A Unit passed to throwOnFailure never throws, so this line never stops the logging.
            Unit unit = Unit.INSTANCE;
            ResultKt.throwOnFailure(unit);
            // The ordinal chooses the call. For example, MEDIUM has ordinal 1, which skips the
            // first branch and takes Log.w with the prefix "W/".
            int ordinal = level.ordinal();
            String prefix;
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        // Reached only if Importance gains a fourth constant.
                        throw new NoWhenBranchMatchedException();
                    }
                    Log.e(logTag, text);
                    prefix = "E/";
                } else {
                    Log.w(logTag, text);
                    prefix = "W/";
                }
            } else {
                Log.d(logTag, text);
                prefix = "D/";
            }
            if (toFile) {
                // The file write comes after the logcat call, on the thread running this action.
                FsHelper.writeLog(Application.Companion.getContext(), prefix + logTag + ": " + text);
            }
            return unit;
        }

        // Copies all four fields, so the new instance logs the same message.
        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
            return (Continuation<Unit>) (Continuation) new LogAction(this.importance, this.tag, this.message, this.writeToFile,
                    (Continuation) continuation);
        }

        // This is the path a launched coroutine takes after create, and it uses the same level
        // mapping as invoke.
        @Override
        public final Object invokeSuspend(Object result) {
            // Rethrows if the coroutine was resumed with a failure. At its first start it receives
            // Unit, so it passes.
            ResultKt.throwOnFailure(result);
            int ordinal = this.importance.ordinal();
            String prefix;
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        throw new NoWhenBranchMatchedException();
                    }
                    Log.e(this.tag, this.message);
                    prefix = "E/";
                } else {
                    Log.w(this.tag, this.message);
                    prefix = "W/";
                }
            } else {
                Log.d(this.tag, this.message);
                prefix = "D/";
            }

            // With tag "Net", message "up" and HIGH, the file receives "E/Net: up".
            if (this.writeToFile) {
                FsHelper.writeLog(Application.Companion.getContext(),
                        new StringBuilder().append(prefix).append(this.tag).append(": ").append(this.message).toString());
            }

            return Unit.INSTANCE;
        }

        // The arity of 2 matches Function2. The continuation is null when log builds the action
        // and comes from the caller when create copies it.
        public LogAction(Importance importance, String tag, String message, boolean writeToFile, Continuation<? super LogAction> continuation) {
            super(2, (Continuation) continuation);
            this.importance = importance;
            this.tag = tag;
            this.message = message;
            this.writeToFile = writeToFile;
        }
    }

    @DebugMetadata(
            c = "ru.solnorix.vdv.utils.Logger$debugOnly$1",
            f = "Logger.kt",
            l = {},
            m = "invokeSuspend"
    )
    public static final class DebugOnlyAction extends SuspendLambda implements Function2<Object, Object, Object> {
        public final Importance importance;
        public final String tag;
        public final String message;
        public final boolean writeToFile;

        @Override
        public Object invoke(Object receiver, Object completion) {
            CoroutineScope coroutineScope = (CoroutineScope) receiver;
            Continuation continuation = (Continuation) completion;
            if (continuation != null) {
                continuation.getContext();
            }
            Unit unit = Unit.INSTANCE;
            ResultKt.throwOnFailure(unit);
            return unit;
        }

        public DebugOnlyAction(Importance importance, String tag, String message, boolean writeToFile, Continuation<? super DebugOnlyAction> continuation) {
            super(2, (Continuation) continuation);
            this.importance = importance;
            this.tag = tag;
            this.message = message;
            this.writeToFile = writeToFile;
        }

        // Copies all four values, so the new instance carries the same message as this one.
        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
            return (Continuation<Unit>) (Continuation) new DebugOnlyAction(this.importance, this.tag, this.message, this.writeToFile,
                    (Continuation) continuation);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultKt.throwOnFailure(result);
            return Unit.INSTANCE;
        }
    }

    /**
     * LogAction switches on ordinal, so reordering these constants changes the logcat level used.
     */
    public static enum Importance {
        /**
         * The ordinal mapping is DEFAULT 0 to Log.d, MEDIUM 1 to Log.w and HIGH 2 to Log.e.
         */
        DEFAULT,
        MEDIUM,
        HIGH;
        private Importance() {
        }
    }
}
