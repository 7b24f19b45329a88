/*
 * Holds the server profile for the connection settings screen as LiveData and reloads it from the
 * settings store on request. loadConnection reads Registry.storageManager, which must already be
 * set. It publishes either the stored profile or a blank fallback through mutableState, and
 * observers of state receive each update. ConnectionEvent and its subclasses model screen events:
 * an empty event, and an edit of one of four field types.
 */
package app.ui.settings.connection.listeners;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.SettingsStore;

public final class ConnectionViewModel extends ViewModel {

    /**
     * Starts with a blank profile whose first argument is -1, so observers get a value before any
     * load. The fallback in loadConnection passes 0 in that position instead.
     */
    public final MutableLiveData<ServerProfile> mutableState = new MutableLiveData<>(new ServerProfile(-1, "", "", "", 0, "", "", "", false, (short) 0, 512));
    /**
     * Read-only view of the same object as mutableState, handed to observers so only this class
     * can set values.
     */
    public final LiveData<ServerProfile> state = mutableState;

    public abstract static class ConnectionEvent {

        public static final class EmptyEvent extends ConnectionEvent {

            /**
             * Shared single instance, because the empty event carries no data.
             */
            public static final ConnectionEvent.EmptyEvent INSTANCE = new ConnectionEvent.EmptyEvent();

            public EmptyEvent() {
                super((DefaultConstructorMarker) null);
            }
        }

        public static final class FieldEditEvent extends ConnectionEvent {

            public final FieldType type;

            public enum FieldType {
                IP,
                PORT,
                LOGIN,
                PASSWORD
            }

            public FieldEditEvent(FieldType fieldType) {
                super((DefaultConstructorMarker) null);
                Intrinsics.checkNotNullParameter(fieldType, "type");
                this.type = fieldType;
            }
        }

        public ConnectionEvent(DefaultConstructorMarker marker) {
        }

        public ConnectionEvent() {
        }
    }

    // Publishes the stored server profile, or an empty one when none is stored for the id.
    public final void loadConnection(int id) {
        MutableLiveData<ServerProfile> liveData = this.mutableState;
        SettingsStore storageManager = Registry.storageManager;
        if (storageManager == null) {
            // An unset store throws here, so nothing is published and the previous value stays.
            Intrinsics.throwUninitializedPropertyAccessException("storageManager");
            throw null;
        }
        ServerProfile server = storageManager.getServer(id);
        if (server == null) {
            server = new ServerProfile(0, "", "", "", 0, "", "", "", false, (short) 0, 512);
        }
        // setValue delivers synchronously and must be called on the main thread.
        liveData.setValue(server);
    }
}
