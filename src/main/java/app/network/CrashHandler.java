/*
 * Handles an uncaught exception on any thread it is installed for. It writes one high-importance
 * log entry whose tag carries the thread name and whose text is the exception followed by its
 * whole stack trace, then ends the process with exit status 2.
 */
package app.network;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import app.support.ByteReader;
import app.logging.Logger;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
   public static final CrashHandler INSTANCE = new CrashHandler();

   @Override
   public void uncaughtException(Thread thread, Throwable throwable) {
      Intrinsics.checkNotNullParameter(thread, "t");
      Intrinsics.checkNotNullParameter(throwable, "e");
      Logger logger = Logger.INSTANCE;
      String tag = ByteReader.startBuilder(
            "CommonUncaughtExceptionHandler:"
         )
         .append(thread.getName())
         .toString();
      StringBuilder message = new StringBuilder();
      message.append(throwable);
      message.append("\n");
      StackTraceElement[] stackTrace = throwable.getStackTrace();
      Intrinsics.checkNotNullExpressionValue(stackTrace, "e.stackTrace");
      // A limit of -1 joins every frame with no truncation. Each frame passes through
      // StackTraceFormatter, which appends two tabs and a newline, so the ", " separator lands at
      // the start of each following line.
      message.append(ArraysKt.joinToString(stackTrace, ", ", "", "", -1, "...", StackTraceFormatter.instance));
      logger.log(tag, message.toString(), Logger.Importance.HIGH, true);
      System.exit(2);
      throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
   }
}
