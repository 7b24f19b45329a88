/*
 * Call screen that shows one calling server at a time and mirrors the call state held by
 * Registry.uiManager. CallEvents are moved to the main thread and update serverId or acceptedId,
 * and showCall then redraws. Button clicks send commands for serverId to Registry.networkManager.
 */
package ru.solnorix.vdv.ui.audio_call;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import java.lang.ref.WeakReference;
import java.util.List;

import app.audiocall.CloseDoorRunnable;
import app.audiocall.FinishCallRunnable;
import app.audiocall.TimerTickListener;
import app.audiocall.ToggleVisibilityListener;
import app.calls.CallEvent;
import app.calls.CallEventListener;
import app.calls.Ringer;
import app.calls.UIManagerImpl;
import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.ServiceBridge;

import ru.solnorix.myvizit.R;

/**
 * The call screen. It shows the calling server's alias and the panel's snapshot (the panel's skin
 * image until a snapshot arrives), offers Accept, Dismiss, Open door and switching to another
 * calling server through Registry.networkManager, and follows the call through the CallEvents of
 * UIManagerImpl.
 */
public final class AudioCallActivity extends AppCompatActivity implements CallEventListener {
    public static final int DEFAULT_INDEX = 0;

    public enum DoorState { Closed, Opened }

    /**
     * Set in onCreate; TimerTickListener stores the chronometer that ticked.
     */
    public Chronometer callTimer;
    private LinearLayout slidersLayout;
    private TextView callerName;
    private ImageView snapshot;
    private Button acceptButton;
    private Button openDoorButton;
    private Button switchButton;
    private AudioCallViewModel viewModel;
    /**
     * Main-thread handler for the delayed door reset and finish runnables; onDestroy drops
     * whatever is still pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Id of the server shown, -1 before the first one
    private int serverId = -1;
    // Id of the accepted call, -1 while the shown call rings
    private int acceptedId = -1;
    /**
     * True once a real snapshot is on screen for serverId; it stops the skin image from replacing
     * it, and it is reset when another server is shown.
     */
    private boolean snapshotShown;

    public final LinearLayout getSlidersLayout() {
        return slidersLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_call);
        callerName = findViewById(R.id.callerName);
        snapshot = findViewById(R.id.snapshot);
        callTimer = findViewById(R.id.callTimer);
        slidersLayout = findViewById(R.id.slidersLayout);
        acceptButton = findViewById(R.id.acceptButton);
        openDoorButton = findViewById(R.id.openDoorButton);
        switchButton = findViewById(R.id.switchButton);
        Button dismissButton = findViewById(R.id.dismissButton);

        viewModel = new ViewModelProvider(this).get(AudioCallViewModel.class);
        // The skin image (a cached file) shows only until the first snapshot.
        viewModel.snapshotUri.observe(this, uri -> {
            // A missing URI or a file that cannot be decoded gives null and leaves the image as it
            // is.
            Bitmap banner = uri != null ? BitmapFactory.decodeFile(uri.getPath()) : null;
            if (!snapshotShown && banner != null) snapshot.setImageBitmap(banner);
        });
        callTimer.setOnChronometerTickListener(new TimerTickListener(this));
        snapshot.setOnClickListener(new ToggleVisibilityListener(this));
        // Clicks act on serverId as it is at click time; before the first showCall it is still -1.
        acceptButton.setOnClickListener(v -> Registry.networkManager.acceptCall(serverId));
        dismissButton.setOnClickListener(v -> {
            // With no server shown there is nothing to dismiss on the network side, so the screen
            // just closes.
            if (serverId == -1) finish();
            else Registry.networkManager.dismissCall(serverId);
        });
        openDoorButton.setOnClickListener(v -> Registry.networkManager.openDoor(serverId));
        switchButton.setOnClickListener(v -> {
            // Switches to the first listed server other than the shown one; with a single server
            // nothing is sent.
            for (ServerProfile server : Registry.uiManager.getServers()) {
                if (server.id != serverId) {
                    Registry.networkManager.switchCallingServer(serverId, server.id);
                    return;
                }
            }
        });
        // An active call that no longer rings was accepted before this screen opened.
        int active = Registry.uiManager.getActiveServerId();
        if (active != -1 && !Ringer.isRinging) acceptedId = active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A weak reference lets the activity be collected even if the manager keeps the listener
        // after this screen goes away.
        if (Registry.uiManager instanceof UIManagerImpl) {
            ((UIManagerImpl) Registry.uiManager).setListener(new WeakReference<>(this));
        }
        // Reading the current state here picks up changes made while no listener was registered.
        showCall();
    }

    @Override
    public void onCallEvent(CallEvent event) {
        // Events come from the network threads.
        runOnUiThread(() -> handleEvent(event));
    }

    private void handleEvent(CallEvent event) {
        if (isFinishing()) return;
        if (event instanceof CallEvent.SnapshotReadyEvent) {
            if (((CallEvent.SnapshotReadyEvent) event).id == serverId) showSnapshot();
        } else if (event instanceof CallEvent.DoorOpenedEvent) {
            if (((CallEvent.DoorOpenedEvent) event).id == serverId) {
                setDoorState(DoorState.Opened);
                // CloseDoorRunnable is posted 3000 ms later on the main handler, and the button
                // stays disabled until the door state changes again.
                handler.postDelayed(new CloseDoorRunnable(this), 3000);
            }
        } else if (event instanceof CallEvent.CallAcceptedEvent) {
            // The accepted id is stored as sent; showCall then moves to the active server if the
            // manager reports one.
            acceptedId = ((CallEvent.CallAcceptedEvent) event).id;
            showCall();
        } else if (event instanceof CallEvent.ServerSwitchEvent) {
            acceptedId = -1;
            showCall();
        } else if (event instanceof CallEvent.CallStoppedEvent) {
            // Only a stop of the accepted call clears acceptedId; showCall runs in either case and
            // closes the screen if no server is left.
            if (((CallEvent.CallStoppedEvent) event).id == acceptedId) acceptedId = -1;
            showCall();
        } else if (event instanceof CallEvent.NewCallEvent) {
            showCall();
        }
    }

    /**
     * Shows the active call, else the first calling server; with no call left the screen closes.
     */
    private void showCall() {
        ServiceBridge bridge = Registry.uiManager;
        List<ServerProfile> servers = bridge.getServers();
        // The manager's active server wins over the one on screen; with none active, the current
        // serverId is kept if it is still listed.
        int wanted = bridge.getActiveServerId() != -1 ? bridge.getActiveServerId() : serverId;
        ServerProfile shown = null;
        for (ServerProfile server : servers) {
            if (server.id == wanted) shown = server;
        }
        if (shown == null && !servers.isEmpty()) shown = servers.get(0);
        if (shown == null) {
            // With no server left, the timer stops and FinishCallRunnable is posted one second
            // later.
            callTimer.stop();
            handler.postDelayed(new FinishCallRunnable(this), 1000);
            return;
        }
        // Per-server state is reset only when the shown server changes, so repeated calls keep the
        // snapshot and the door state.
        if (shown.id != serverId) {
            serverId = shown.id;
            snapshotShown = false;
            snapshot.setImageDrawable(null);
            setDoorState(DoorState.Closed);
            viewModel.prepareBanner(serverId);
        }
        callerName.setText(shown.alias);
        if (!snapshotShown) showSnapshot();
        // Switching is offered only when two or more servers are calling.
        switchButton.setVisibility(servers.size() > 1 ? View.VISIBLE : View.GONE);

        // The call counts as accepted only when acceptedId equals the server now shown.
        boolean accepted = acceptedId == serverId;
        acceptButton.setVisibility(accepted ? View.GONE : View.VISIBLE);
        callTimer.setVisibility(accepted ? View.VISIBLE : View.INVISIBLE);
        if (accepted) {
            // getCallStartTime is the epoch time at which the call was accepted.
            long elapsed = System.currentTimeMillis() - bridge.getCallStartTime();
            // Example: if the call was accepted 12000 ms ago in wall-clock time, the base is set
            // 12000 ms before the current elapsed realtime, so the chronometer shows 00:12.
            callTimer.setBase(SystemClock.elapsedRealtime() - elapsed);
            callTimer.start();
            viewModel.initRecording(getApplicationContext(), shown.alias);
        } else {
            callTimer.stop();
        }
    }

    private void showSnapshot() {
        // Snapshots are looked up by server id; if there is none yet, or the bytes do not decode,
        // snapshotShown stays false and the next showCall tries again.
        byte[] data = Registry.uiManager.getSnapshots().get(serverId);
        if (data == null) return;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) return;
        snapshot.setImageBitmap(bitmap);
        snapshotShown = true;
    }

    public final void setDoorState(DoorState state) {
        openDoorButton.setEnabled(state == DoorState.Closed);
        openDoorButton.setText(state == DoorState.Opened ? R.string.doorOpened : R.string.openDoor);
    }

    @Override
    protected void onDestroy() {
        // Removes pending door-reset and finish runnables, so none runs after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
