/*
 * Shows dialog recordings as rows in a RecyclerView. Each DialogDataModel in items is bound to a
 * DialogRecordView row by its dialog id, file name and duration. Each holder gets a context menu
 * listener and a click listener once, when it is created. Both listeners receive this adapter, so
 * they can reach items and eventListener.
 */
package app.ui.home.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.recordings.DialogDataModel
import app.ui.listener.ViewMenuListener
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.ui.custom_views.DialogRecordView

class DialogRecordAdapter(@JvmField val eventListener: ViewMenuListener):RecyclerView.Adapter<DialogRecordAdapter.DialogRecordHolder>()
{
    /**
     * Callers replace or edit this list, and the adapter never notifies the RecyclerView of such
     * changes itself.
     */
    var items :ArrayList<DialogDataModel> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogRecordHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.custom_view_dialog_record_row, parent, false)
        // The layout's root view must be a DialogRecordView, or this cast throws.
        return DialogRecordHolder(view as DialogRecordView)
    }

    /**
     * The row id is the dialogId widened to Long, so dialogId 7 gives 7L.
     */
    override fun getItemId(index:Int) : Long = items[index].dialogId.toLong()

    override fun getItemCount(): Int = items.count()

    override fun onBindViewHolder(holder: DialogRecordHolder, position: Int)
    {
        val item = items[position]
        holder.view.setId(item.dialogId)
        holder.view.setName(item.fileName)
        holder.view.setDuration(item.duration)
        holder.view.setDefaults(item.duration)
    }

    inner class DialogRecordHolder(val view:DialogRecordView):RecyclerView.ViewHolder(view)
    {
        init {
            view.setOnCreateContextMenuListener(DialogRecordContextMenuListener(this@DialogRecordAdapter, this))
            view.setOnClickListener(ItemClickListener(this@DialogRecordAdapter))
        }
    }
}
