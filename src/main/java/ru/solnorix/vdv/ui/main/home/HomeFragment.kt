/*
 * Shows the message list and three server switches, and keeps each switch in step with connection
 * state. On resume, the switches are set from the network manager's connection state while their
 * listeners are detached. After that, user toggles go through onCheckedChanged to the view model's
 * enableServer or disableServer. Events collected from the view model recolor a switch or uncheck
 * it, and the serverEnabled flags decide whether a failure event applies. Message lists from the
 * view model are diffed into the adapter, and their growth is counted on the scroll-up button.
 */
package ru.solnorix.vdv.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat.getColorStateList
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.settings.Registry
import app.calls.UIManagerImpl
import app.ui.decor.SpacingItemDecoration
import app.home.ConnectionSettingsClickListener
import app.home.HomeViewModel
import app.home.RecyclerScrollToTopListener
import app.ui.home.dialogs.MessageDiffCallback
import app.ui.home.dialogs.MessageAdapter
import app.ui.home.dialogs.MessageDeleteSwipeCallback
import app.util.AndroidVersionUtils
import java.lang.ref.WeakReference
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.ui.main.recycler.CustomLayoutManager

class HomeFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * The switch references are set in onCreateView and cleared in onDestroyView, so every later
     * access goes through a safe call and does nothing once the view is gone.
     */
    private var server1Switch: SwitchCompat? = null

    private var server2Switch: SwitchCompat? = null

    private var server3Switch: SwitchCompat? = null

    /**
     * Holds the net change in list size since the list was last at its top. For example, an update
     * from 10 to 13 messages adds 3. Deletions subtract, so only a positive count is shown on the
     * button.
     */
    private var newMessagesCount = 0

    /**
     * The view model is scoped to this fragment, so it outlives the view and is shared by
     * onCreateView, onResume and the listeners.
     */
    private val viewModel: HomeViewModel by viewModels()

    /**
     * Этот массив предназначен только для корректной обработки нажатия на переключатель сервера.
     */
    private val serverEnabled = booleanArrayOf(false, false, false)

    /**
     * The lifecycle-scope collectors started in onCreateView are cancelled with the view, so only
     * the switch fields need clearing here.
     */
    override fun onDestroyView() {
        server1Switch = null
        server2Switch = null
        server3Switch = null
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_main, container, false)
        val recycler = rootView.findViewById<RecyclerView>(R.id.rvMessages)
        // The scroll listener below casts the layout manager to LinearLayoutManager, so this
        // manager has to stay one or onScrolled throws ClassCastException.
        recycler.layoutManager = CustomLayoutManager(requireContext())
        val spacing = resources.getDimensionPixelSize(R.dimen.messagesSpacer)
        recycler.addItemDecoration(SpacingItemDecoration(spacing))
        val statusBarServers = rootView.findViewById<LinearLayout>(R.id.statusBarServers)
        val infoServer1 = rootView.findViewById<LinearLayout>(R.id.server1)
        val infoServer2 = rootView.findViewById<LinearLayout>(R.id.server2)
        val infoServer3 = rootView.findViewById<LinearLayout>(R.id.server3)
        server1Switch = rootView.findViewById<SwitchCompat>(R.id.switchServer1)
        server2Switch = rootView.findViewById<SwitchCompat>(R.id.switchServer2)
        server3Switch = rootView.findViewById<SwitchCompat>(R.id.switchServer3)
        val serverName1 = rootView.findViewById<TextView>(R.id.tvServer1)
        val serverName2 = rootView.findViewById<TextView>(R.id.tvServer2)
        val serverName3 = rootView.findViewById<TextView>(R.id.tvServer3)
        // Collection runs in the view's lifecycle scope. It suspends while the view is below
        // STARTED and stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.events.collect { event ->
                when (event.result.ordinal) {
                    // connected
                    0 -> {
                        // An id outside 0..2 matches no branch, and the event changes nothing.
                        when (event.id) {
                            FIRST_INDEX -> {
                                server1Switch?.isEnabled = true
                                server1Switch?.thumbTintList = getColorStateList(requireContext(), R.color.server_switch_thumb_connected)
                                server1Switch?.trackTintList = getColorStateList(requireContext(), R.color.server_switch_track_connected)
                            }
                            1 -> {
                                server2Switch?.isEnabled = true
                                server2Switch?.thumbTintList = getColorStateList(requireContext(), R.color.server_switch_thumb_connected)
                                server2Switch?.trackTintList = getColorStateList(requireContext(), R.color.server_switch_track_connected)
                            }
                            2 -> {
                                server3Switch?.thumbTintList = getColorStateList(requireContext(), R.color.server_switch_thumb_connected)
                                server3Switch?.trackTintList = getColorStateList(requireContext(), R.color.server_switch_track_connected)
                            }
                        }
                    }
                    // connection failed
                    1 -> {
                        // The flag is true only after the user checked this switch, so a failure
                        // for a switch restored in onResume without its listener leaves it
                        // checked. An id outside 0..2 throws ArrayIndexOutOfBoundsException here.
                        if (serverEnabled[event.id]) {
                            // The collector is tied to the view's lifecycle, so it runs only
                            // while the view and its switches exist.
                            if (view != null)
                                AndroidVersionUtils.showToast(requireContext(), R.string.connection_failed_message, Toast.LENGTH_LONG)
                            // The switch is unchecked after the toast. With its listener attached,
                            // this also reaches disableServer.
                            resetServerSwitch(event.id)
                        }
                    }
                    // credentials rejected
                    2,
                    3 -> {
                        // Uses the same flag check as the failure branch, but shows the
                        // credentials message instead.
                        if (serverEnabled[event.id]) {
                            showInvalidCredentialsMessage()
                            resetServerSwitch(event.id)
                        }
                    }
                }
            }
        }

        // Inside this block, `this` is the view model, so the fragment has to be named explicitly
        // for the click listener.
        with(viewModel) {
            val record0 = getRecord(0)
            val record1 = getRecord(1)
            val record2 = getRecord(2)
            // An empty alias falls back to the default name resource for that slot.
            if (record0.alias.isEmpty()) {
                serverName1.setText(R.string.server1)
            } else {
                serverName1.text = record0.alias
            }
            if (record1.alias.isEmpty()) {
                serverName2.setText(R.string.server2)
            } else {
                serverName2.text = record1.alias
            }
            if (record2.alias.isEmpty()) {
                serverName3.setText(R.string.server3)
            } else {
                serverName3.text = record2.alias
            }

            var somethingIsValid = false
            for (index in 0..2) {
                val infoServer = when (index) {
                    FIRST_INDEX -> infoServer1
                    1 -> infoServer2
                    else -> infoServer3
                }
                // A row for an invalid record is removed from the status bar, so it takes no
                // space. A row for a valid record stays and marks that at least one is valid.
                if (!isValidRecord(index)) {
                    statusBarServers.removeView(infoServer)
                } else
                    somethingIsValid = true
            }
            // When no record is valid, the add-first-server panel is shown instead of the rows,
            // and its button gets a listener built from the fragment.
            if (!somethingIsValid) {
                val llAddFirstServer = rootView.findViewById<LinearLayout>(R.id.llAddFirstServer)
                llAddFirstServer.visibility = View.VISIBLE
                infoServer1.visibility = View.GONE
                infoServer2.visibility = View.GONE
                infoServer3.visibility = View.GONE
                llAddFirstServer.findViewById<ImageButton>(R.id.btAddFirstServer).setOnClickListener(
                    ConnectionSettingsClickListener(this@HomeFragment)
                )
            }
        }

        val btScrollUp = rootView.findViewById<Button>(R.id.btUp)
        btScrollUp.setOnClickListener(RecyclerScrollToTopListener(recycler))
        // The scroll-up button is shown and labelled from the first fully visible position on
        // every scroll callback.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstCompletelyVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                // Only a position above 0 counts as scrolled away. Position 0, and NO_POSITION
                // (-1) for an empty list, both take the reset branch.
                if (firstCompletelyVisibleItemPosition > 0) {
                    if (newMessagesCount > 0) {
                        // This is true only when the label is still plain, which means the count
                        // is being appended for the first time since the last reset.
                        val animate = btScrollUp.text.toString() == getString(R.string.scroll_up)
                        btScrollUp.text =
                            "${context?.getString(R.string.scroll_up)}\n${context?.getString(R.string.newMessages, newMessagesCount)}"
                        if (animate)
                            btScrollUp.invalidate()
                    }
                    // The fade-in starts only when the button changes to visible, so repeated
                    // scroll callbacks do not restart it.
                    if (btScrollUp.visibility != View.VISIBLE) {
                        val animIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
                        btScrollUp.visibility = View.VISIBLE
                        btScrollUp.startAnimation(animIn)
                    }
                } else {
                    // At the top of the list, the count and label are reset and the button fades
                    // out if it was showing.
                    newMessagesCount = 0
                    btScrollUp.text = getString(R.string.scroll_up)
                    if (btScrollUp.visibility == View.VISIBLE) {
                        val animOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
                        btScrollUp.startAnimation(animOut)
                        btScrollUp.visibility = View.GONE
                    }
                }
            }
        })

        // Bookmark changes from the adapter and deletions from swiping both go straight to the
        // view model.
        val messageAdapter = MessageAdapter(viewModel::onMessageBookmarkChanged)
        val itemTouchHelper = ItemTouchHelper(
            MessageDeleteSwipeCallback(messageAdapter, viewModel::onMessageDelete)
        )
        itemTouchHelper.attachToRecyclerView(recycler)
        recycler.adapter = messageAdapter
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.messages.collect { recordings ->
                val diffUtilCallback = MessageDiffCallback(messageAdapter.messages, recordings)
                val diff = DiffUtil.calculateDiff(diffUtilCallback)
                // For example, an emission that grows the list from 10 to 13 adds 3 to the pending
                // count.
                newMessagesCount += diffUtilCallback.newListSize - diffUtilCallback.oldListSize
                // The list is assigned before the updates are dispatched, so the adapter's item
                // count already matches the notifications it receives.
                messageAdapter.messages = recordings
                diff.dispatchUpdatesTo(messageAdapter)
                // The loading panel is hidden after the first emission. Later emissions find it
                // already gone.
                view?.findViewById<View>(R.id.loadingPanel)?.visibility = View.GONE
            }
        }
        return rootView
    }

    private fun showInvalidCredentialsMessage() {
        // The toast is shown only while the fragment still has a view, which gives requireContext
        // a context to return.
        view ?: return
        AndroidVersionUtils.showToast(requireContext(), R.string.invalid_credentials, Toast.LENGTH_LONG)
    }

    /**
     * The switch listeners are detached so that programmatic changes made while paused, including
     * the restore in onResume, do not reach the view model.
     */
    override fun onPause() {
        super.onPause()
        server1Switch?.setOnCheckedChangeListener(null)
        server2Switch?.setOnCheckedChangeListener(null)
        server3Switch?.setOnCheckedChangeListener(null)
    }

    override fun onResume() {
        super.onResume()

        (Registry.uiManager as? UIManagerImpl)?.listener = (WeakReference(viewModel))

        fun SwitchCompat.indicateConnecting() {
            thumbTintList = getColorStateList(requireContext(), R.color.server_switch_thumb_connecting)
            trackTintList = getColorStateList(requireContext(), R.color.server_switch_track_connecting)
        }

        fun SwitchCompat.indicateConnected() {
            thumbTintList = getColorStateList(requireContext(), R.color.server_switch_thumb_connected)
            trackTintList = getColorStateList(requireContext(), R.color.server_switch_track_connected)
        }

        // Checks the switch with its listener removed, so neither enableServer nor the
        // serverEnabled flag is touched. Then the fragment is attached as the listener again.
        fun SwitchCompat.pressWithoutAction() {
            setOnCheckedChangeListener(null)
            isChecked = true
            setOnCheckedChangeListener(this@HomeFragment)
        }

        // Each profile becomes a triple of its id and its two connection-state values. The second
        // value decides whether the switch is checked, and the third picks connected or connecting
        // colors.
        Registry.networkManager.getProfiles().map { profile ->
            val connectionState = Registry.networkManager.getConnectionState(profile.id)
            Triple(profile.id, connectionState.first, connectionState.second)
        }.forEach { connectionState ->
            val switch = when (connectionState.first) {
                FIRST_INDEX -> server1Switch
                1 -> server2Switch
                2 -> server3Switch
                else -> return@forEach
            }
            if (!connectionState.second) {
                // No listener is attached at this point, so unchecking here does not call
                // disableServer.
                switch?.isChecked = false
            } else {
                switch?.apply {
                    if (!connectionState.third)
                        indicateConnecting()
                    else
                        indicateConnected()
                    pressWithoutAction()
                }
            }
        }

        // Listeners are attached only after every switch is restored, so the restore itself
        // triggers no callbacks.
        server1Switch?.setOnCheckedChangeListener(this)
        server2Switch?.setOnCheckedChangeListener(this)
        server3Switch?.setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Maps the switch's view id to a server index. Changes from any other view are ignored.
        val serverId = when (buttonView.id) {
            R.id.switchServer1 -> FIRST_INDEX
            R.id.switchServer2 -> 1
            R.id.switchServer3 -> 2
            else -> return
        }
        // Checking sets the flag first, so connection events for this server are handled, then
        // shows connecting colors and asks the view model to connect.
        if (isChecked) {
            serverEnabled[serverId] = true
            setServerConnecting(serverId)
            viewModel.enableServer(serverId)
        } else {
            resetServerSwitch(serverId)
            viewModel.disableServer(serverId)
        }
    }

    /**
     * Unknown ids are ignored. A known switch is enabled and given the connecting colors until an
     * event recolors or resets it.
     */
    private fun setServerConnecting(serverId: Int) {
        val switch = when (serverId) {
            FIRST_INDEX -> server1Switch
            1 -> server2Switch
            2 -> server3Switch
            else -> return
        }
        switch?.isEnabled = true
        switch?.thumbTintList =
            getColorStateList(requireContext(), R.color.server_switch_thumb_connecting)
        switch?.trackTintList =
            getColorStateList(requireContext(), R.color.server_switch_track_connecting)
    }

    /**
     * The flag is cleared before unchecking. If the listener is attached, unchecking calls
     * onCheckedChanged(false) again, repeating this reset and calling disableServer. The repeat
     * sets an already false switch, which fires no further callback.
     */
    private fun resetServerSwitch(serverId: Int) {
        serverEnabled[serverId] = false
        val switch = when (serverId) {
            FIRST_INDEX -> server1Switch
            1 -> server2Switch
            2 -> server3Switch
            else -> return
        }
        switch?.isChecked = false
    }

    companion object {
        /**
         * FIRST_INDEX is used together with the literals 1 and 2 as server indexes for the
         * switches, the records and serverEnabled.
         */
        const val FIRST_INDEX = 0
    }
}
