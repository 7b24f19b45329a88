/*
 * Defines the events a call component reports, each an immutable value that names its target by an
 * int id, with ConnectionResultEvent also carrying a ConnectResult. Every subclass has value
 * semantics: equals accepts only the exact subclass with matching fields, hashCode is derived from
 * those fields, and toString gives a readable form such as NewCall(id=7).
 * CallEventListener.onCallEvent takes these events as its one argument.
 */
package app.calls;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.data.settings.ConnectResult;
import app.support.ByteReader;

/**
 * Base of the event kinds; it holds no fields, so all data lives in the nested subclasses.
 */
public abstract class CallEvent {

    /**
     * Pairs an id with a ConnectResult; two events are equal only when the id matches and the
     * result is the same instance.
     */
    public static final class ConnectionResultEvent extends CallEvent {
        public final int id;
        public final ConnectResult result;

        public ConnectionResultEvent(int id, ConnectResult result) {
            super(null);
            // Fails fast on a null result before any field is assigned, so a constructed event
            // never holds a null result.
            Intrinsics.checkNotNullParameter(result, "result");
            this.id = id;
            this.result = result;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ConnectionResultEvent)) {
                return false;
            }
            ConnectionResultEvent connectionResultEvent = (ConnectionResultEvent) other;
            // result is compared with ==, by reference and not by equals, so an equal but distinct
            // ConnectResult object makes the events unequal.
            return this.id == connectionResultEvent.id && this.result == connectionResultEvent.result;
        }

        @Override
        public int hashCode() {
            // Computes id * 31 + the result's hash; for id 2 and a result hashing to 5 this gives
            // 67. Int overflow just wraps, which still keeps the hash consistent with equals.
            return this.id * 31 + this.result.hashCode();
        }

        @Override
        public String toString() {
            // After the prefix builder from ByteReader.startBuilder, appends the id, the result
            // label and the result, then closes with ')'; the result is rendered through its own
            // toString.
            StringBuilder builder = ByteReader.startBuilder("ConnectionResult(id=");
            builder.append(this.id);
            builder.append(", result=");
            builder.append(this.result);
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Carries only an id; the single-id events below repeat this same shape with their own label.
     */
    public static final class NewCallEvent extends CallEvent {
        public final int id;

        public NewCallEvent(int id) {
            super(null);
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof NewCallEvent)) {
                return false;
            }
            return this.id == ((NewCallEvent) other).id;
        }

        @Override
        public int hashCode() {
            // The id itself is the hash, so events of different kinds with one id collide in hash
            // tables but stay unequal, because equals checks the subclass.
            return this.id;
        }

        @Override
        public String toString() {
            // For id 7 this appends 7 and then ')' after the prefix text given to startBuilder.
            StringBuilder builder = ByteReader.startBuilder("NewCall(id=");
            builder.append(this.id);
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Single-id event labelled CallStopped, with the same equality and hashing as NewCallEvent.
     */
    public static final class CallStoppedEvent extends CallEvent {
        public final int id;

        public CallStoppedEvent(int id) {
            super(null);
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CallStoppedEvent)) {
                return false;
            }
            return this.id == ((CallStoppedEvent) other).id;
        }

        @Override
        public int hashCode() {
            return this.id;
        }

        @Override
        public String toString() {
            StringBuilder builder = ByteReader.startBuilder("CallStopped(id=");
            builder.append(this.id);
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Single-id event labelled ServerSwitch, with the same equality and hashing as NewCallEvent.
     */
    public static final class ServerSwitchEvent extends CallEvent {
        public final int id;

        public ServerSwitchEvent(int id) {
            super(null);
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ServerSwitchEvent)) {
                return false;
            }
            return this.id == ((ServerSwitchEvent) other).id;
        }

        @Override
        public int hashCode() {
            return this.id;
        }

        @Override
        public String toString() {
            StringBuilder builder = ByteReader.startBuilder("ServerSwitch(id=");
            builder.append(this.id);
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Single-id event labelled CallAccepted, with the same equality and hashing as NewCallEvent.
     */
    public static final class CallAcceptedEvent extends CallEvent {
        public final int id;

        public CallAcceptedEvent(int id) {
            super(null);
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CallAcceptedEvent)) {
                return false;
            }
            return this.id == ((CallAcceptedEvent) other).id;
        }

        @Override
        public int hashCode() {
            return this.id;
        }

        @Override
        public String toString() {
            StringBuilder builder = ByteReader.startBuilder("CallAccepted(id=");
            builder.append(this.id);
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Single-id event labelled DoorOpened, with the same equality and hashing as NewCallEvent.
     */
    public static final class DoorOpenedEvent extends CallEvent {
        public final int id;

        public DoorOpenedEvent(int id) {
            super(null);
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DoorOpenedEvent)) {
                return false;
            }
            return this.id == ((DoorOpenedEvent) other).id;
        }

        @Override
        public int hashCode() {
            return this.id;
        }

        @Override
        public String toString() {
            StringBuilder builder = ByteReader.startBuilder("DoorOpened(id=");
            builder.append(this.id);
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Single-id event labelled SnapshotReady, with the same equality and hashing as NewCallEvent.
     */
    public static final class SnapshotReadyEvent extends CallEvent {
        public final int id;

        public SnapshotReadyEvent(int id) {
            super(null);
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SnapshotReadyEvent)) {
                return false;
            }
            return this.id == ((SnapshotReadyEvent) other).id;
        }

        @Override
        public int hashCode() {
            return this.id;
        }

        @Override
        public String toString() {
            StringBuilder builder = ByteReader.startBuilder("SnapshotReady(id=");
            builder.append(this.id);
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * No-argument constructor; none of the nested events uses it, because each calls the marker
     * overload.
     */
    public CallEvent() {
    }

    /**
     * Takes a Kotlin DefaultConstructorMarker and ignores it; subclasses pass null for it.
     */
    public CallEvent(DefaultConstructorMarker defaultConstructorMarker) {
    }
}
