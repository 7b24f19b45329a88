package app.logging;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Formats a stack trace element as one line of a trace dump
public final class StackTraceFormatter extends Lambda implements Function1 {
    public static final StackTraceFormatter INSTANCE = new StackTraceFormatter();

    @Override
    public Object invoke(Object element) {
        // Two tabs and a newline follow each element, e.g. "pkg.Cls.run(Cls.java:10)\t\t\n".
        return ((StackTraceElement) element).toString() + "\t\t\n";
    }

    public StackTraceFormatter() {
        super(1);
    }
}
