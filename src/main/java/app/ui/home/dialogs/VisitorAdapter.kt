/*
 * Shows Visitor entries as VisitorView rows with address, name, type, date and an optional photo,
 * which is decoded from bytes on every bind. While visitors is null the list is empty. Each holder
 * gets a context menu listener and a photo click listener once, at creation. Both listeners
 * receive this adapter and the holder, so they can reach eventListener.
 */
package app.ui.home.dialogs

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.data.settings.Visitor
import app.ui.listener.ViewMenuListener
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.ui.custom_views.VisitorView

class VisitorAdapter(val eventListener: ViewMenuListener): RecyclerView.Adapter<VisitorAdapter.VisitorHolder>()
{
    var visitors:List<Visitor>? = null

    override fun onCreateViewHolder(parent:ViewGroup, viewType:Int):VisitorHolder = VisitorHolder(LayoutInflater.from(parent.context).inflate(R.layout.custom_view_visitor_row, parent, false) as VisitorView)

    override fun getItemId(index:Int):Long
    {
        val visitor = visitors?.get(index)
        // A null list or id yields -1, which equals RecyclerView.NO_ID.
        return visitor?.id?.toLong() ?: -1
    }

    override fun getItemCount():Int
    {
        val count = visitors?.count()
        return count ?: 0
    }

    override fun onBindViewHolder(holder:VisitorHolder, position:Int)
    {
        val visitor = visitors?.get(position)
        holder.view.id = visitor?.id ?: 0
        holder.view.setAddress(visitor?.address)
        holder.view.setName(visitor?.name)
        // When there is no visitor or no type, ordinal 2 is passed.
        holder.view.setType(visitor?.type?.ordinal ?: 2)
        holder.view.setDate(visitor?.date)

        val photo = visitor?.photo
        if(photo != null)
        {
            // BitmapFactory returns null for bytes it cannot decode, and this decoding runs on the
            // main thread at every bind.
            holder.view.setVisitorPhoto(BitmapFactory.decodeByteArray(photo, 0, photo.size))
        }
        else
        {
            holder.view.setVisitorPhoto(null)
        }
    }

    inner class VisitorHolder(val view:VisitorView):RecyclerView.ViewHolder(view)
    {
        init
        {
            view.setOnCreateContextMenuListener(VisitorContextMenuListener(this@VisitorAdapter, this))
            view.photoImage.setOnClickListener(VisitorPhotoClickListener(this@VisitorAdapter, this))
        }
    }
}
