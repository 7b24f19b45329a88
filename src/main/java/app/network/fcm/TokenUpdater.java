package app.network.fcm;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class TokenUpdater implements OnCompleteListener<String> {
    public final FcmConnectionHandler owner;

    /**
     * Called when the task is completed.
     *
     * @param it the task from which to access the result.
     */
    @Override
    public final void onComplete(Task<String> it) {
        if (!it.isSuccessful()) return;
        final String token = it.getResult();
        // A null task result is stored as an empty token, so owner.token never becomes null here.
        owner.token = token == null ? "" : token;
    }

    public TokenUpdater(FcmConnectionHandler owner) {
        this.owner = owner;
    }
}
