/*
 * Checked exception for a wrong parameter value. For paramName "size", required 9 and given 7, the
 * message reads "Given wrong value for size. Required 9, but given 7".
 */
package app.protocol;

import kotlin.jvm.internal.Intrinsics;

public final class InvalidParameterException extends Exception {
    public InvalidParameterException(int required, int given, String paramName) {
        super("Given wrong value for " + paramName + ". Required " + required + ", but given " + given);
        Intrinsics.checkNotNullParameter(paramName, "paramName");
    }
}
