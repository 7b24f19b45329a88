package app.logging;

import android.util.Log;

import c.c.a.c.a;

import e.NoWhenBranchMatchedException;
import e.Unit;
import e.r.Continuation;
import e.r.j.a.DebugMetadata;
import e.r.j.a.SuspendLambda;
import e.t.a.Function2;
import e.t.b.Intrinsics;

import f.a.CoroutineScope;
import f.a.ExecutorCoroutineDispatcher;
import f.a.ExecutorCoroutineDispatcherImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.solnorix.vdv.Application;
import ru.solnorix.vdv.utils.FsHelper;

/**
 * Writes to logcat and optionally a log file; the work is handed as a LogAction to a scope built
 * over its own cached thread pool.
 */
public final class Logger2 {
    public static final Logger2 INSTANCE = new Logger2();
    public static final ExecutorCoroutineDispatcher dispatcher;
    public static final CoroutineScope scope;

    /**
     * Mask bits mark omitted arguments: 4 sets importance to DEFAULT, 8 sets writeToFile to true.
     * Mask 12 with (null, false) logs at DEFAULT and still writes to the file.
     */
    public static void log$default(Logger2 logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        if ((mask & 4) != 0) {
            importance = Importance.DEFAULT;
        }

        if ((mask & 8) != 0) {
            writeToFile = true;
        }

        logger.log(tag, message, importance, writeToFile);
    }

    public final void log(String tag, String message, Importance importance, boolean writeToFile) {
        Intrinsics.e(tag, "tag");
        Intrinsics.e(message, "message");
        Intrinsics.e(importance, "importance");
        a.C0(scope, null, null, new LogAction(importance, tag, message, writeToFile, null), 3, null);
    }

    /**
     * Same mask bits as log$default, but bit 8 defaults writeToFile to false.
     */
    public static void debugOnly$default(Logger2 logger, String tag, String message, Importance importance, boolean writeToFile, int mask) {
        if ((mask & 4) != 0) {
            importance = Importance.DEFAULT;
        }

        if ((mask & 8) != 0) {
            writeToFile = false;
        }

        logger.debugOnly(tag, message, importance, writeToFile);
    }

    public final void debugOnly(String tag, String message, Importance importance, boolean writeToFile) {
        Intrinsics.e(tag, "tag");
        Intrinsics.e(message, "message");
        Intrinsics.e(importance, "importance");
        a.C0(scope, null, null, new DebugOnlyAction(importance, tag, message, writeToFile, null), 3, null);
    }

    static {
        // Threads are created on demand and reused while idle; LoggerThreadFactory names them.
        ExecutorService executor = Executors.newCachedThreadPool(LoggerThreadFactory.INSTANCE);
        Intrinsics.d(executor, "newCachedThreadPool { ru\u2026edThreadPool thread\n    }");
        dispatcher = new ExecutorCoroutineDispatcherImpl(executor);
        scope = a.b(dispatcher);
    }

    @DebugMetadata(
            c = "ru.solnorix.vdv.utils.Logger$log$1",
            f = "Logger.kt",
            l = {},
            m = "invokeSuspend"
    )
    public static final class LogAction extends SuspendLambda implements Function2 {
        public final String tag;
        public final String message;
        public final Importance importance;
        public final boolean writeToFile;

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
            Unit unit = Unit.INSTANCE;
            a.n1(unit);
            Logger2 logger = Logger2.INSTANCE;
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

        @Override
        public final Object invokeSuspend(Object result) {
            a.n1(result);
            Logger2 logger = Logger2.INSTANCE;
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

            if (this.writeToFile) {
                FsHelper.writeLog(Application.Companion.getContext(),
                        new StringBuilder().append(prefix).append(this.tag).append(": ").append(this.message).toString());
            }

            return Unit.INSTANCE;
        }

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
    public static final class DebugOnlyAction extends SuspendLambda implements Function2 {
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
            a.n1(unit);
            return unit;
        }

        public DebugOnlyAction(Importance importance, String tag, String message, boolean writeToFile, Continuation<? super DebugOnlyAction> continuation) {
            super(2, (Continuation) continuation);
            this.importance = importance;
            this.tag = tag;
            this.message = message;
            this.writeToFile = writeToFile;
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
            return (Continuation<Unit>) (Continuation) new DebugOnlyAction(this.importance, this.tag, this.message, this.writeToFile,
                    (Continuation) continuation);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            a.n1(result);
            return Unit.INSTANCE;
        }
    }

    /**
     * LogAction switches on ordinal, so reordering these constants changes the logcat level used.
     */
    public static enum Importance {
        DEFAULT,
        MEDIUM,
        HIGH;
        private Importance() {
        }
    }
}
