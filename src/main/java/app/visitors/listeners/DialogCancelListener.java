package app.visitors.listeners;

import android.app.Dialog;
import android.view.View;

import e.t.b.k;

import ru.solnorix.vdv.ui.main.visitors.VisitorsFragment;

/**
 * Click handler that cancels the dialog it was built with.
 */
public final class DialogCancelListener implements View.OnClickListener {
    public final b.b.c.h_2 dialog;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        int defaultGroupId = VisitorsFragment.DEFAULT_GROUP_ID;
        k.e(dialog, "$dialog");
        // cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
        dialog.cancel();
    }

    public DialogCancelListener(b.b.c.h_2 dialog) {
        this.dialog = dialog;
    }

}
