/*
 * Turns each stack trace element into its string form as a one-argument Kotlin function, shared
 * through one instance that PacketProcessor passes to joinToString.
 */
package app.connection.packets;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StackTraceFormatter extends Lambda implements Function1 {
    public static final StackTraceFormatter INSTANCE_FORMATTER = new StackTraceFormatter();

    public StackTraceFormatter() {
        super(1);
    }

    @Override
    public Object invoke(Object element) {
        return ((StackTraceElement) element).toString();
    }
}
