package app.home;

import androidx.lifecycle.ViewModel;

import java.util.List;

import app.calls.CallEvent;
import app.calls.CallEventListener;
import app.data.settings.Message;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

/**
 * Model of the Home tab: the message feed and the three server switches. HomeFragment sets it as
 * UIManagerImpl's listener, which hands it the connection results of the servers.
 */
public final class HomeViewModel extends ViewModel implements CallEventListener {
    /**
     * Connection results, as they come from the service thread.
     */
    public final MutableSharedFlow<CallEvent.ConnectionResultEvent> events =
            SharedFlowKt.MutableSharedFlow(0, 16, BufferOverflow.DROP_OLDEST);

    /**
     * The stored messages, newest first.
     */
    public final Flow<List<Message>> messages = Registry.storageManager.getMessages();

    @Override
    public void onCallEvent(CallEvent event) {
        if (event instanceof CallEvent.ConnectionResultEvent) {
            events.tryEmit((CallEvent.ConnectionResultEvent) event);
        }
    }

    /**
     * The stored profile of the server, or a blank one when none is stored under this id.
     */
    public final ServerProfile getRecord(int id) {
        ServerProfile profile = Registry.storageManager.getServer(id);
        return profile != null ? profile : new ServerProfile(id, "", "", "", 0, "", "", "", false, (short) 0);
    }

    public final boolean isValidRecord(int id) {
        return Registry.storageManager.getServer(id) != null;
    }

    /**
     * The server's switch was turned on: enable the server.
     */
    public final void enableServer(int id) {
        Registry.networkManager.enableServer(id);
    }

    /**
     * The server's switch was turned off: disable the server.
     */
    public final void disableServer(int id) {
        Registry.networkManager.disableServer(id);
    }

    public final void onMessageBookmarkChanged(int id, boolean bookmarked) {
        Registry.storageManager.setBookmarked(id, bookmarked);
    }

    public final void onMessageDelete(int id) {
        Registry.storageManager.deleteMessage(id);
    }
}
