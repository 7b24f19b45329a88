/*
 * Observer that fills three contact rows, each a name view and a number view, from a map of server
 * profiles keyed 0, 1 and 2. Every change rebuilds all three rows. A row appears only when its
 * profile has a non-blank phone and is hidden otherwise. The fragment is used only for its
 * context, to fetch the server label that serves as a fallback name.
 */
package app.settings.listeners;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.data.settings.ServerProfile;
import java.util.Map;

import kotlin.text.StringsKt;
import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.main.settings.ContactsFragment;

public final class ContactsNumbersObserver implements Observer {
    public final ContactsFragment fragment;
    public final TextView firstNameView;
    public final TextView firstNumberView;
    public final TextView secondNameView;
    public final TextView secondNumberView;
    public final TextView thirdNameView;
    public final TextView thirdNumberView;

    public ContactsNumbersObserver(ContactsFragment contactsFragment, TextView firstNameView, TextView firstNumberView, TextView secondNameView, TextView secondNumberView, TextView thirdNameView, TextView thirdNumberView) {
        this.fragment = contactsFragment;
        this.firstNameView = firstNameView;
        this.firstNumberView = firstNumberView;
        this.secondNameView = secondNameView;
        this.secondNumberView = secondNumberView;
        this.thirdNameView = thirdNameView;
        this.thirdNumberView = thirdNumberView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onChanged(Object obj) {
        // Unchecked cast: a value that is not a map fails here with ClassCastException, and a null
        // value fails at the first lookup.
        Map<Integer, ServerProfile> map = (Map<Integer, ServerProfile>) obj;
        Intrinsics.checkNotNullParameter(this.fragment, "this$0");
        // Throws IllegalStateException if the fragment is detached when a new value arrives.
        String server = this.fragment.requireContext().getString(R.string.server);
        Intrinsics.checkNotNullExpressionValue(server, "requireContext().getString(R.string.server)");

        // A contact row is shown only when its phone number is not blank;
        // a blank name falls back to the server label with the row number.
        ServerProfile first = map.get(0);
        // A missing key and a profile with a null phone both count as no phone, so the row is
        // hidden.
        String firstPhone = first != null ? first.phone : null;
        if (firstPhone != null && !StringsKt.isBlank(firstPhone)) {
            ServerProfile firstForName = map.get(0);
            String firstName = firstForName != null ? firstForName.alias : null;
            // Example: key 0 with a phone set and a blank alias shows the server label followed by
            // " 1"; a non-blank alias is shown as is.
            this.firstNameView.setText(firstName == null || StringsKt.isBlank(firstName) ? server + " 1" : firstName);
            ServerProfile firstForNumber = map.get(0);
            this.firstNumberView.setText(firstForNumber != null ? firstForNumber.phone : null);
            this.firstNumberView.setVisibility(View.VISIBLE);
            this.firstNameView.setVisibility(View.VISIBLE);
        } else {
            // GONE makes both views take no space in the layout, rather than leaving an empty row.
            this.firstNumberView.setVisibility(View.GONE);
            this.firstNameView.setVisibility(View.GONE);
        }

        ServerProfile second = map.get(1);
        // Key 1 feeds the second row, with " 2" as the fallback suffix.
        String secondPhone = second != null ? second.phone : null;
        if (secondPhone != null && !StringsKt.isBlank(secondPhone)) {
            ServerProfile secondForName = map.get(1);
            String secondName = secondForName != null ? secondForName.alias : null;
            this.secondNameView.setText(secondName == null || StringsKt.isBlank(secondName) ? server + " 2" : secondName);
            ServerProfile secondForNumber = map.get(1);
            this.secondNumberView.setText(secondForNumber != null ? secondForNumber.phone : null);
            this.secondNumberView.setVisibility(View.VISIBLE);
            this.secondNameView.setVisibility(View.VISIBLE);
        } else {
            this.secondNumberView.setVisibility(View.GONE);
            this.secondNameView.setVisibility(View.GONE);
        }

        ServerProfile third = map.get(2);
        // Key 2 feeds the third row, with " 3" as the fallback suffix; the rules are the same as
        // for the first row.
        String thirdPhone = third != null ? third.phone : null;
        if (thirdPhone != null && !StringsKt.isBlank(thirdPhone)) {
            ServerProfile thirdForName = map.get(2);
            String thirdName = thirdForName != null ? thirdForName.alias : null;
            if (thirdName == null || StringsKt.isBlank(thirdName)) {
                this.thirdNameView.setText(server + " 3");
            } else {
                this.thirdNameView.setText(thirdName);
            }
            ServerProfile thirdForNumber = map.get(2);
            this.thirdNumberView.setText(thirdForNumber != null ? thirdForNumber.phone : null);
            // Number and name visibility are always set together, so a row is never half shown.
            this.thirdNumberView.setVisibility(View.VISIBLE);
            this.thirdNameView.setVisibility(View.VISIBLE);
        } else {
            this.thirdNumberView.setVisibility(View.GONE);
            this.thirdNameView.setVisibility(View.GONE);
        }
    }
}
