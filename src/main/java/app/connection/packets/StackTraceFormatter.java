package app.connection.packets;

import e.t.b.l;

public final class StackTraceFormatter extends l implements e.t.a.l {
    public static final StackTraceFormatter INSTANCE_FORMATTER = new StackTraceFormatter();

    public StackTraceFormatter() {
        super(1);
    }

    @Override
    public Object o(Object element) {
        String stringTrace = ((StackTraceElement) element).toString();
        return stringTrace;
    }
}
