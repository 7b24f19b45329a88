package app.network;

import e.t.b.l;

public final class StackTraceFormatter extends l implements e.t.a.l {
   public static final StackTraceFormatter instance = new StackTraceFormatter();

   public StackTraceFormatter() {
      super(1);
   }

   // Formats one stack trace element as a line of the crash log
   @Override
   public Object o(Object element) {
      StringBuilder builder = new StringBuilder();
      builder.append(((StackTraceElement) element).toString());
      // Two tabs and a newline end each frame, putting frames on separate lines.
      builder.append("\t\t\n");
      return builder.toString();
   }
}
