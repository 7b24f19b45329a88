/*
 * Click handler that opens the phone dialer with the number from the held text view filled in,
 * leaving the call itself to the user.
 */
package app.settings.listeners;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import ru.solnorix.vdv.ui.main.settings.ContactsFragment;

public final class ContactsDialTwoListener implements View.OnClickListener {
    public final ContactsFragment fragment;
    public final TextView phoneView;

    public ContactsDialTwoListener(ContactsFragment contactsFragment, TextView textView) {
        this.fragment = contactsFragment;
        this.phoneView = textView;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(this.fragment, "this$0");
        // requireContext throws IllegalStateException if the fragment is not attached at click
        // time.
        Context context = this.fragment.requireContext();
        Intent intent = new Intent("android.intent.action.DIAL");
        // The text is read at click time, so it dials whatever the view shows then.
        intent.setData(Uri.parse("tel:" + this.phoneView.getText()));
        context.startActivity(intent);
    }
}
