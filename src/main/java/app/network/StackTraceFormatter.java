package app.network;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StackTraceFormatter extends Lambda implements Function1 {
   public static final StackTraceFormatter instance = new StackTraceFormatter();

   public StackTraceFormatter() {
      super(1);
   }

   // Formats one stack trace element as a line of the crash log
   @Override
   public Object invoke(Object element) {
      StringBuilder builder = new StringBuilder();
      builder.append(((StackTraceElement) element).toString());
      // Two tabs and a newline end each frame, putting frames on separate lines.
      builder.append("\t\t\n");
      return builder.toString();
   }
}
