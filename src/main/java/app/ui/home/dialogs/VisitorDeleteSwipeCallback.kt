/*
 * Confirms deletion of a swiped visitor row. Swiping a VisitorHolder left or right inflates a
 * delete layout into an AlertDialog. OK gets a delete listener with this callback, the row view
 * and the dialog, and the cancel button gets a close listener. Cancelling the dialog passes this
 * callback and the swiped holder to a cancel listener, and onDelete takes an id.
 */
package app.ui.home.dialogs

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.ui.custom_views.VisitorView

class VisitorDeleteSwipeCallback internal constructor(val adapter: VisitorAdapter, val onDelete: (id:Int) -> Unit): ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
{
    override fun onSwiped(viewHolder:RecyclerView.ViewHolder, direction:Int)
    {
        val view = ((viewHolder as VisitorAdapter.VisitorHolder).view)
        val layoutInflater = LayoutInflater.from(view.context)
        val d = layoutInflater.inflate(R.layout.dialog_delete_visitor_layout, view.parent as ViewGroup, false)

        val builder = AlertDialog.Builder(view.context).setView(d).setOnCancelListener(VisitorSwipeCancelListener(this, viewHolder))
        val alertDialog = builder.create()
        d.findViewById<Button>(R.id.btOk)?.setOnClickListener(VisitorDeleteListener(this, view, alertDialog))
        d.findViewById<Button>(R.id.btCancel)?.setOnClickListener(DialogCloseListener(alertDialog))
        alertDialog.show()
    }

    /**
     * Dragging is disabled, so every move is refused.
     */
    override fun onMove(recyclerView:RecyclerView, viewHolder:RecyclerView.ViewHolder, target:RecyclerView.ViewHolder):Boolean = false
}
