/*
 * Shows a list of visitors in a RecyclerView that is fed by the view model's items flow, with
 * swipe-to-delete, a rename dialog from the context menu, a scroll-to-top button and a photo
 * overlay. onCreateView builds the list, the adapter, the swipe helper and the flow collection.
 * onStart then finds the photoViewer overlay in the created view, hides it and attaches its
 * buttons. Row clicks read that overlay, so they only display a photo after onStart has run, and
 * onDestroyView clears it. A picked image result is passed to FsHelper.startFileExtraction along
 * with photoFile.
 */
package ru.solnorix.vdv.ui.main.visitors

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.settings.Registry
import app.ui.listener.ViewMenuListener
import app.ui.decor.SpacingItemDecoration
import app.ui.home.dialogs.VisitorAdapter
import app.ui.home.dialogs.VisitorDeleteSwipeCallback
import app.ui.home.dialogs.VisitorDiffCallback
import app.visitors.listeners.DialogCancelListener
import app.visitors.listeners.HideBannerListener
import app.visitors.listeners.HideLayoutListener
import app.visitors.listeners.HideOverlayListener
import app.visitors.listeners.PhotoShareListener
import app.visitors.listeners.RenameItemListener
import app.visitors.listeners.ScrollToTopListener
import app.visitors.listeners.VisitorsViewModel
import kotlinx.coroutines.flow.collect
import ru.solnorix.myvizit.R
import ru.solnorix.vdv.ui.main.MainActivity
import ru.solnorix.vdv.ui.main.recycler.CustomLayoutManager
import ru.solnorix.vdv.utils.FsHelper
import java.io.File

class VisitorsFragment : Fragment()
{
    /**
     * Scoped to this fragment; its items flow drives the adapter and its onVisitorDelete receives
     * swiped rows.
     */
    val viewModel: VisitorsViewModel by viewModels()

    /**
     * Set in onStart and cleared in onDestroyView, so every access goes through a safe call.
     */
    var photoViewer: ViewGroup? = null
    @JvmField
    var photoFile: File? = null
    /**
     * Compared with the requestCode in onActivityResult to recognise the image-pick result.
     */
    @JvmField val pickImageRequestCode = 1

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        // A detached fragment has no context, and requireContext below would throw.
        if(context == null)
            return
        // Only a successful result for pickImageRequestCode with a non-null data Uri is handled;
        // the elvis re-reads intent.data because a property read cannot be smart-cast.
        if(requestCode == pickImageRequestCode && resultCode == Activity.RESULT_OK && intent?.data != null)
            FsHelper.startFileExtraction(requireContext(), Uri.fromFile(photoFile), intent.data ?: return)
    }


    /**
     * Only the DEFAULT_GROUP_ID item with order 0 is acted on, and false is always returned, so
     * menu handling is never marked as consumed here.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean
    {
        // The cast assumes the host is MainActivity.
        val activity = (activity as MainActivity)

        when(item.groupId)
        {
            DEFAULT_GROUP_ID ->
            {
                when(item.order)
                {
                    0 ->
                    {
                        //rename
                        val mRootView = view ?: return false
                        // The parent supplies layout params, and attachToRoot is false so that the
                        // dialog, not the fragment layout, holds the view.
                        val viewInflated =
                            LayoutInflater.from(mRootView.context).inflate(R.layout.dialog_set_visitor_name_layout, mRootView.parent as ViewGroup, false)
                        val alertDialogBuilder = AlertDialog.Builder(activity)
                        alertDialogBuilder.setView(viewInflated)

                        // The dialog is created before the buttons are wired because both
                        // listeners receive it.
                        val dialog = alertDialogBuilder.create()

                        // The selected item is passed along; its itemId is the row view id set in
                        // onCreateContextMenu.
                        viewInflated.findViewById<Button?>(R.id.btOk)?.setOnClickListener(RenameItemListener(viewInflated, this, item, dialog))

                        viewInflated.findViewById<Button?>(R.id.btCancel)?.setOnClickListener(DialogCancelListener(dialog))

                        dialog.show()
                    }
                }
            }
        }
        return false
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // Drops the overlay reference so the destroyed view hierarchy is not kept alive.
        photoViewer = null
    }

    override fun onStart()
    {
        super.onStart()
        // onCreateView has already run, so view is available here.
        photoViewer = view?.findViewById(R.id.photoViewer)
        // The overlay starts hidden on every start; a row click makes it visible.
        photoViewer?.visibility = View.GONE
        photoViewer?.findViewById<ImageButton?>(R.id.btClose)?.setOnClickListener(HideBannerListener(this))
        photoViewer?.findViewById<View?>(R.id.backgroundView)?.setOnClickListener(HideLayoutListener(this))
        photoViewer?.findViewById<View?>(R.id.svPhotoContainer)?.setOnClickListener(HideOverlayListener(this))
        photoViewer?.findViewById<ImageButton?>(R.id.btSavePhoto)?.setOnClickListener(PhotoShareListener(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_visitors, container, false)
        val mRv = view.findViewById<RecyclerView>(R.id.rvVisitors)
        // The IDLE branch of the scroll listener casts this manager to LinearLayoutManager.
        mRv.layoutManager = CustomLayoutManager(requireActivity())
        val spacingInPixels = resources.getDimensionPixelSize(R.dimen.messagesSpacer)
        mRv.addItemDecoration(SpacingItemDecoration(spacingInPixels))

        var visitorClickListener = object : ViewMenuListener
        {
            override fun onClick(v: View)
            {
                // Looks rows up in the adapter's current list; a different adapter type ends the
                // click.
                val visitors = ((mRv.adapter as? VisitorAdapter)?.visitors ?: return)
                // A visitor with a null photo ends the click without showing anything.
                val photo = (visitors.first { it.id == v.id }.photo)
                    ?: return

                val imageView = photoViewer?.findViewById<ImageFilterView?>(R.id.imgPhoto)
                val tvAddress = photoViewer?.findViewById<TextView?>(R.id.tvAddress)
                val tvDate = photoViewer?.findViewById<TextView?>(R.id.tvDate)

                // All three overlay views must exist, which requires onStart to have set
                // photoViewer.
                if(imageView == null || tvAddress == null || tvDate == null)
                    return

                val imageBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.size)

                // decodeByteArray returns null for bytes it cannot decode, and a zero-width bitmap
                // is skipped.
                if(imageBitmap == null || imageBitmap.width == 0)
                    return

                // Fit the photo to the screen using the stored aspect ratio
                val heightPixels = requireContext().resources.displayMetrics.heightPixels
                val widthPixels = requireContext().resources.displayMetrics.widthPixels
                val width: Double
                val height: Double
                // Portrait screens fix the width and landscape screens fix the height. The code
                // treats whRelation as width divided by height: at 1080x1920 the width is 972, and a
                // relation of 1.5 gives a height of 648.
                if(heightPixels >= widthPixels)
                {
                    width = widthPixels * .9
                    height = width / Registry.storageManager.whRelation
                }
                else
                {
                    // With a landscape height of 1080 this is 702, and a relation of 1.5 makes the
                    // width 1053.
                    height = .65 * heightPixels
                    width = Registry.storageManager.whRelation * height
                }

                // Scales to the computed size even when the photo's own ratio differs; true
                // requests filtering.
                val scaledImageBitmap = Bitmap.createScaledBitmap(imageBitmap, width.toInt(), height.toInt(), true)

                tvAddress.text = visitors.first { it.id == v.id }.address
                tvDate.text = visitors.first { it.id == v.id }.date
                // Display contrast and brightness come from stored settings rather than from the
                // photo.
                imageView.contrast = Registry.storageManager.contrastRate
                imageView.brightness = Registry.storageManager.brightnessRate

                imageView.setImageBitmap(scaledImageBitmap)
                imageView.visibility = View.VISIBLE
                // The overlay is revealed only after the bitmap and texts are in place.
                photoViewer?.visibility = View.VISIBLE
            }

            override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?, position: Int)
            {
                // The item id is the row view's id. onClick finds a visitor by that id, so row
                // view ids must equal visitor ids. Order 0 selects the rename branch in
                // onContextItemSelected.
                menu?.add(DEFAULT_GROUP_ID, v!!.id, 0, getString(R.string.context_visitors_setName))
            }
        }

        val adapter = VisitorAdapter(visitorClickListener)
        // A swipe on a row hands deletion to viewModel.onVisitorDelete.
        val swipeHandler = VisitorDeleteSwipeCallback(adapter, viewModel::onVisitorDelete)
        val helper = ItemTouchHelper(swipeHandler)
        helper.attachToRecyclerView(mRv)

        mRv.adapter = adapter

        // Collection is tied to the view lifecycle, so it ends with the view and pauses while the
        // view is below STARTED.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.items.collect {
                // The diff is computed from the old list before it is replaced. Assigning the new
                // list before dispatching means rebinds read the new data.
                val diff = DiffUtil.calculateDiff(VisitorDiffCallback(adapter.visitors, it))
                adapter.visitors = it
                diff.dispatchUpdatesTo(adapter)

                // Every emission hides the loading panel, so it disappears after the first list
                // arrives.
                this@VisitorsFragment.view?.findViewById<View>(R.id.loadingPanel)?.let {
                    it.visibility = View.GONE
                }
            }
        }

        val cvButtonUp = view.findViewById<Button>(R.id.btUp)
        // The button gets the RecyclerView to scroll.
        cvButtonUp.setOnClickListener(ScrollToTopListener(
            mRv
        ))

        // The up button hides while the list moves and may reappear when it stops.
        mRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        // Checking visibility first keeps the fade-out from replaying on a button
                        // that is already hidden.
                        if (cvButtonUp.visibility == View.VISIBLE) {
                            val fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
                            cvButtonUp.startAnimation(fadeOut)
                            cvButtonUp.visibility = View.GONE
                        }
                    }

                    // Dragging hides the button the same way settling does.
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        if (cvButtonUp.visibility == View.VISIBLE) {
                            val fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
                            cvButtonUp.startAnimation(fadeOut)
                            cvButtonUp.visibility = View.GONE
                        }
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // The button reappears only when scrolling stops away from the first row.
                        if ((recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() > 0)
                        {
                            val fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
                            // The button is made visible before the fade-in starts so the
                            // animation can be seen.
                            cvButtonUp.visibility = View.VISIBLE
                            cvButtonUp.startAnimation(fadeIn)
                        }
                    }
                }
            }
        })

        return view
    }

    companion object {
        /**
         * Shared by the context menu items and onContextItemSelected, which only handles items in
         * this group.
         */
        const val DEFAULT_GROUP_ID: Int = 0
    }
}
