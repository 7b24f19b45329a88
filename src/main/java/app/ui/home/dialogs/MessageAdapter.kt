/*
 * Lists Message entries as MessageView rows. Each row's stored text is decoded from Base64 and its
 * address is formatted through a string resource. While messages is null the list is empty. Each
 * holder's bookmark listener receives this adapter and the holder, and the adapter holds
 * onBookmarkChange, which takes an id and a bookmark flag.
 */
package app.ui.home.dialogs

import android.util.Base64
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.data.settings.Message
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.ui.custom_views.MessageView

class MessageAdapter(val onBookmarkChange:(Int, Boolean) -> Unit): RecyclerView.Adapter<MessageAdapter.MessageHolder>()
{
    var messages:List<Message>? = null

    override fun onCreateViewHolder(parent:ViewGroup, viewType:Int):MessageHolder = MessageHolder(LayoutInflater.from(parent.context).inflate(R.layout.custom_view_message_row, parent, false) as MessageView)

    override fun getItemId(index:Int):Long
    {
        val message = messages?.get(index)
        // A null list or id yields -1, the value of RecyclerView.NO_ID.
        return message?.id?.toLong() ?: -1
    }

    override fun getItemCount() = messages?.count() ?: 0

    override fun onBindViewHolder(holder:MessageHolder, position:Int)
    {
        val message = messages?.get(position)
        holder.view.id = message?.id ?: 0
        // The text is stored as Base64 without padding, and the decoded bytes are read as UTF-8.
        holder.view.message = String(Base64.decode(message?.text, Base64.NO_PADDING), Charsets.UTF_8)
        holder.view.date = message?.date

        holder.view.address = holder.view.context.getString(R.string.tvServerAddress, message?.address)
        holder.view.setBookmarked(message?.bookmarked ?: false)
    }

    inner class MessageHolder(val view:MessageView):RecyclerView.ViewHolder(view)
    {
        init
        {
            view.setBookmarkedListener(MessageBookmarkListener(this@MessageAdapter, this))
        }
    }
}
