/*
 * Shows the bookmarked messages in a list fed by the view model's bookmarks flow. Each emitted
 * list is diffed against the adapter's current messages so only changed rows are redrawn, and the
 * first emission hides the loading panel. Swiping a row passes it to the view model's delete
 * handler, and the adapter reports bookmark toggles back through another view model callback. A
 * scroll-to-top button fades out while the list moves and fades back in once it stops away from
 * the top.
 */
package ru.solnorix.vdv.ui.main.bookmarks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.decor.SpacingItemDecoration
import app.ui.main.bookmarks.BookmarksViewModel
import app.visitors.listeners.ScrollToTopListener
import app.ui.home.dialogs.MessageDiffCallback
import app.ui.home.dialogs.MessageAdapter
import app.ui.home.dialogs.MessageDeleteSwipeCallback
import kotlinx.coroutines.flow.collect
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.ui.main.recycler.CustomLayoutManager

class BookmarksFragment : Fragment() {

    companion object {
        const val defaultIndex = 0
    }

    private val viewModel: BookmarksViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_bookmarks, viewGroup, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.rvBookmarks)
        val verticalScroller = CustomLayoutManager(requireActivity())
        recyclerView.layoutManager = verticalScroller

        // Resolved in pixels for the current screen density and used as the gap by the item
        // decoration.
        val messagesSpacerScale = resources.getDimensionPixelSize(R.dimen.messagesSpacer)

        recyclerView.addItemDecoration(
            SpacingItemDecoration(
                scale = messagesSpacerScale,
            )
        )

        val findBtUp = view.findViewById<Button>(R.id.btUp)

        findBtUp.setOnClickListener(ScrollToTopListener(recyclerView))

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // The button hides on both drag and fling so it does not cover rows while they
                // move. The visibility check keeps the fade-out from replaying on every state
                // change within one scroll.
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING,
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        if (findBtUp.visibility == View.VISIBLE) {
                            val fadeOut =
                                AnimationUtils.loadAnimation(activity, R.anim.fade_out)
                            findBtUp.startAnimation(fadeOut)
                            findBtUp.visibility = View.GONE
                        }
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {

                        // This cast throws unless the layout manager set above is a
                        // LinearLayoutManager. The button reappears only when the first fully shown row is not row 0.
                        if ((recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() > 0) {
                            // When no row is fully shown the position is -1, so the button stays
                            // hidden just as at row 0. Visibility is set before the animation
                            // starts so the fade-in is drawn.
                            val fadeIn =
                                AnimationUtils.loadAnimation(activity, R.anim.fade_in)
                            findBtUp.visibility = View.VISIBLE
                            findBtUp.startAnimation(fadeIn)
                        }
                    }
                }
            }
        })

        val adapter = MessageAdapter(viewModel::onMessageBookmarkChanged)

        // Добавление ItemTouchHelper
        val itemTouchHelper =
            ItemTouchHelper(MessageDeleteSwipeCallback(adapter, viewModel::onMessageDelete))
                .apply { attachToRecyclerView(recyclerView) }

        recyclerView.adapter = adapter
        // Collection runs only while the view lifecycle is at least started and is cancelled when
        // the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.bookmarks
                .collect { connectionList ->

                    val diffResult =
                        DiffUtil.calculateDiff(MessageDiffCallback(adapter.messages, connectionList))
                    // The adapter must hold the new list before the diff is dispatched, because
                    // the dispatched insert, remove and change notifications make the RecyclerView
                    // read rows from the adapter's current list.
                    adapter.messages = connectionList
                    diffResult.dispatchUpdatesTo(adapter)

                    // Looks up the fragment's current view rather than the captured one, so
                    // nothing happens once it is gone. Hiding repeats on every emission, which has
                    // no further effect after the first.
                    this@BookmarksFragment.view?.findViewById<View?>(R.id.loadingPanel)?.visibility = View.GONE
                }
        }


        return view
    }


}
