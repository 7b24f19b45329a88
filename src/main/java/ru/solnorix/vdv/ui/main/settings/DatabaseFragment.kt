/*
 * Settings screen with three buttons that clear stored messages, visitors or dialogs after the
 * user confirms. All three buttons route to one click handler. That handler builds a confirmation
 * dialog from a layout chosen by the button's id and wires its OK and Cancel buttons to listener
 * objects that receive the dialog. The dialog is shown only after one of the branches has built
 * it.
 */
package ru.solnorix.vdv.ui.main.settings

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.settings.listeners.ClearVisitorsListener
import app.settings.listeners.ClearMessagesListener
import app.settings.listeners.DatabaseCancelOneListener
import app.settings.listeners.DatabaseCancelThreeListener
import app.settings.listeners.DatabaseCancelTwoListener
import app.settings.listeners.DatabaseDeleteConfirmListener
import ru.solnorix.myvizit.R

class DatabaseFragment : Fragment(), View.OnClickListener {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_database_settings, viewGroup, false)

        view.findViewById<View>(R.id.btDeleteAllMessages).setOnClickListener(this)
        view.findViewById<View>(R.id.btDeleteAllVisitors).setOnClickListener(this)
        view.findViewById<View>(R.id.btDeleteAllDialogs).setOnClickListener(this)

        return view
    }

    /**
     * Every branch either assigns dialog or returns, which is what lets the single show call at
     * the end compile. A click while the fragment has no view, or on an unknown id, shows nothing.
     */
    override fun onClick(v: View) {
        val dialog: AlertDialog

        when (v.id) {
            R.id.btDeleteAllDialogs -> {
                // The dialog layout is inflated against the parent of the fragment's root view
                // only to resolve layout parameters, since attachToRoot is false. The cast
                // requires that root view to be attached to a ViewGroup.
                val customView = view ?: return

                val dialogBuilder = AlertDialog.Builder(requireContext())

                val dialogView = LayoutInflater.from(requireContext()).inflate(
                    R.layout.dialog_delete_all_records_layout,
                    customView.parent as ViewGroup,
                    false
                )
                dialogBuilder.setView(dialogView)
                dialog = dialogBuilder.create()

                // The buttons are looked up as nullable, so a layout without btOk or btCancel
                // simply gets no listener for it. The OK listener also receives the fragment,
                // while each Cancel listener gets only the dialog.
                dialogView.findViewById<Button?>(R.id.btOk)
                    ?.setOnClickListener(DatabaseDeleteConfirmListener(this, dialog))
                dialogView.findViewById<Button?>(R.id.btCancel)
                    ?.setOnClickListener(DatabaseCancelThreeListener(dialog))
            }

            R.id.btDeleteAllMessages -> {
                val customView = view ?: return
                val dialogBuilder = AlertDialog.Builder(requireContext())

                val dialogView = LayoutInflater.from(requireContext()).inflate(
                    R.layout.dialog_delete_all_messages_layout,
                    customView.parent as ViewGroup,
                    false
                )
                dialogBuilder.setView(dialogView)
                dialog = dialogBuilder.create()

                dialogView.findViewById<Button?>(R.id.btOk)
                    ?.setOnClickListener(ClearMessagesListener(this, dialog))
                dialogView.findViewById<Button?>(R.id.btCancel)
                    ?.setOnClickListener(DatabaseCancelTwoListener(dialog))
            }

            R.id.btDeleteAllVisitors -> {
                val customView = view ?: return
                val dialogBuilder = AlertDialog.Builder(requireContext())

                val dialogView = LayoutInflater.from(requireContext()).inflate(
                    R.layout.dialog_delete_all_visitors_layout,
                    customView.parent as ViewGroup,
                    false
                )
                dialogBuilder.setView(dialogView)
                dialog = dialogBuilder.create()

                dialogView.findViewById<Button?>(R.id.btOk)
                    ?.setOnClickListener(ClearVisitorsListener(this, dialog))
                dialogView.findViewById<Button?>(R.id.btCancel)
                    ?.setOnClickListener(DatabaseCancelOneListener(dialog))
            }
            else -> return
        }


        dialog.show()
    }
}
