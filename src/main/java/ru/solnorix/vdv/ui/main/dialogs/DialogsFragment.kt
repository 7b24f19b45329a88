/*
 * Lists the saved call recordings and plays one at a time with MediaPlayer. onCreateView asks the
 * view model to load the records and fills the adapter from its callback. A tap reaches onClick,
 * which stops any current playback, prepares a new player from the record's file path and starts
 * the progress loop. The player, the playing row and progressUpdater on the main-thread handler
 * are shared state that stopPlaying clears on completion, on a new tap and in onStop.
 */
package ru.solnorix.vdv.ui.main.dialogs

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.recordings.DialogsViewModel
import app.ui.decor.SpacingItemDecoration
import app.ui.home.dialogs.DialogRecordAdapter
import app.ui.listener.ViewMenuListener
import java.io.IOException
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.ui.custom_views.DialogRecordView
import ru.solnorix.vdv.ui.main.recycler.CustomLayoutManager

/**
 * Saved dialogs: the call recordings in the records/ directory. Tapping a row plays its recording.
 */
class DialogsFragment : Fragment(), ViewMenuListener {

    private val viewModel: DialogsViewModel by viewModels()

    private val handler = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null

    private var playingView: DialogRecordView? = null

    // Moves the playing row's bar along with the player
    private val progressUpdater = object : Runnable {
        override fun run() {
            // Ends the loop once stopPlaying has cleared the player.
            val player = player ?: return
            playingView?.progressBar?.progress = player.currentPosition
            // Reposts itself every 200 ms until stopPlaying removes it from the handler.
            handler.postDelayed(this, 200)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_saved_dialogs, container, false)
        val recycler = view.findViewById<RecyclerView>(R.id.rvDialogs)
        recycler.layoutManager = CustomLayoutManager(requireContext())
        recycler.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.messagesSpacer)))
        val adapter = DialogRecordAdapter(this)
        recycler.adapter = adapter
        // The callback replaces the adapter's items with a copy of the loaded list and redraws
        // every row.
        viewModel.loadDialogs(requireContext()) { dialogs ->
            adapter.items = ArrayList(dialogs)
            adapter.notifyDataSetChanged()
        }
        return view
    }

    /**
     * The row's id is its dialogId, the position of the record in the view model's list.
     */
    override fun onClick(view: View) {
        val recordView = view as? DialogRecordView ?: return
        // getOrNull turns an id outside the loaded list into null, so such a tap is ignored.
        val dialog = viewModel.dialogs.getOrNull(view.id) ?: return
        // Releases the previous player and zeroes its row's bar first, so only one recording plays
        // at a time.
        stopPlaying()
        val player = MediaPlayer()
        try {
            player.setDataSource(viewModel.getRecordPath(requireContext(), dialog.fileName))
            // If setDataSource or prepare throws, the new player is released before any field is
            // set, so nothing plays and the old playback is already stopped.
            player.prepare()
        } catch (e: IOException) {
            player.release()
            return
        }
        player.setOnCompletionListener { stopPlaying() }
        player.start()
        this.player = player
        playingView = recordView
        handler.post(progressUpdater)
    }

    override fun onCreateContextMenu(menu: ContextMenu?, view: View?, menuInfo: ContextMenu.ContextMenuInfo?, position: Int) {
    }

    override fun onStop() {
        stopPlaying()
        super.onStop()
    }

    private fun stopPlaying() {
        handler.removeCallbacks(progressUpdater)
        player?.release()
        player = null
        playingView?.progressBar?.progress = 0
        playingView = null
    }
}
