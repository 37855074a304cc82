package dordeza.bulk.image.compressor.fragment

import dordeza.bulk.image.compressor.BulkImageCompressor
import dordeza.bulk.image.compressor.R
import dordeza.bulk.image.compressor.adapter.HomeAdapter
import dordeza.core.base.BaseFragment
import dordeza.core.extensions.loadImageFromPath
import dordeza.core.extensions.makeGone
import dordeza.core.extensions.makeVisible

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.stfalcon.imageviewer.StfalconImageViewer

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pub.devrel.easypermissions.EasyPermissions

/**
 *
 * Home Fragment class
 *
 */

class HomeFragment : BaseFragment(), HomeAdapter.HomeAdapterActions,
    EasyPermissions.PermissionCallbacks {

    /**
     * Passed to EasyPermissions so the permission result for storage can be matched to this
     * request.
     */
    private var requestCodeStorage = 345

    private var storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE

    private lateinit var homeAdapter: HomeAdapter

    private var fabMainActivity: FloatingActionButton? = null

    private var bottomAppBar: BottomAppBar? = null

    private lateinit var stfalconImageViewer: StfalconImageViewer<File>

    /**
     * Shared by the adapter, the full-screen viewer and deleteFile, so indexes taken from the
     * adapter must match this list; it is assigned in getEditHistory, which runs only once storage
     * permission is held.
     */
    private lateinit var imagesList: ArrayList<File>

    /**
     * OnCreateView function
     * As soon as fragment is created, inflate the layout
     * @param inflater Layout Inflater used to inflate the layout
     * @param container ViewGroup that contains the inflated layout
     * @param savedInstanceState Bundle containing the previous state of the fragment, If any
     * @return returns a View
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * OnViewCreated function
     * After view is created and inflated, get the reference of views and check the permissions
     * @param view View object
     * @param savedInstanceState Bundle containing the previous state of the fragment, If any
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews()
        showBottomAppBar()

        // check for perms
        if (EasyPermissions.hasPermissions(context!!, storagePermission)) {
            // Without the permission the history is not loaded, and imagesList stays uninitialised
            // until it is.
            getEditHistory()
        } else {

            // request perms
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.text_storage_permission_rationale),
                requestCodeStorage,
                storagePermission
            )
        }

        // On fab clicked
        fabMainActivity?.setOnClickListener {
            // Hidden before navigating so the activity-level bar does not show over the compress
            // screen; showBottomAppBar restores it when this view is created again.
            hideBottomAppBar()
            findNavController().navigate(R.id.action_homeFragment_to_compressImageFragment)
        }

    }

    /**
     * Hands the permission answer to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied with the request code it was asked under
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Once storage permission is granted, load the history
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == requestCodeStorage) getEditHistory()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * Initialize views from the hosting activity
     */
    private fun initializeViews() {
        // The FAB and bottom bar live in the hosting activity, not in this fragment's layout, so
        // they are looked up on the activity and may be null if it is detached.
        fabMainActivity = activity?.findViewById(R.id.fabMainActivity)
        bottomAppBar = activity?.findViewById(R.id.bottomAppBar)
    }

    /**
     * Make the bottom bar and floating action button visible
     */
    private fun showBottomAppBar() {
        fabMainActivity?.makeVisible()
        bottomAppBar?.makeVisible()
    }

    /**
     * Make the bottom bar and floating action button gone
     */
    private fun hideBottomAppBar() {
        fabMainActivity?.makeGone()
        bottomAppBar?.makeGone()
    }

    /**
     * Function to get previous edit history, if there's any
     */
    private fun getEditHistory() {
        // asynchronously get the list of images from the app's files directory,
        // newest first
        imagesList = arrayListOf()

        viewLifecycleOwner.lifecycleScope.launch {
            val request = withContext(Dispatchers.IO) {
                async<Unit> {
                    // If context is null the path is null and listFiles returns null, leaving the
                    // list empty. Sorting by lastModified descending puts the newest file at
                    // position 0.
                    File(context?.filesDir?.absolutePath).listFiles()
                        ?.sortedByDescending { it.lastModified() }
                        ?.forEach { imagesList.add(it) }
                }
            }

            // The IO block only fills imagesList and yields Unit; awaiting it here on the main
            // dispatcher means the adapter is built only after the list is complete. The same list
            // object is shared with the adapter, so later removals stay in step.
            request.await()
            setupRecyclerView(imagesList)
        }
    }

    /**
     * Init the recyclerview with the list of images and provide it with an adapter
     * Also check for empty state if there's no images
     * @param imagesList - List of image files
     */
    fun setupRecyclerView(imagesList: ArrayList<File>) {
        showEmptyState(imagesList)
        val rvHome = requireView().findViewById<RecyclerView>(R.id.rvHome)
        rvHome.layoutManager = LinearLayoutManager(context)
        homeAdapter = HomeAdapter(imagesList, this, context)
        rvHome.adapter = homeAdapter
    }

    /**
     * Function to show empty state when there's no images available
     * @param imagesList - List of image files
     */
    private fun showEmptyState(imagesList: ArrayList<File>) {
        // A size of zero shows the empty-state group; any other size hides it, so both branches
        // must run after every change.
        if (imagesList.size <= 0)
            requireView().findViewById<Group>(R.id.groupEmptyStateHome).makeVisible()
        else
            requireView().findViewById<Group>(R.id.groupEmptyStateHome).makeGone()
    }

    override fun onImageClicked(
        imageView: AppCompatImageView,
        imageFile: File,
        itemPos: Int
    ) {
        // Display the compressed image in full screen
        StfalconImageViewer.Builder<File>(context, imagesList) { v, f ->
            v.loadImageFromPath(f.absolutePath)
        }.withStartPosition(itemPos).withTransitionFrom(imageView)
            .withImagesMargin(this.context, R.dimen.stfalcon_image_margin).withHiddenStatusBar(true)
            .show().also {
                stfalconImageViewer = it
            }
    }

    /**
     * Called when delete is clicked on an item; asks for confirmation if enabled
     * @param imagePath - Absolute path of image to be deleted
     * @param itemPos - Position of the item in the recyclerview
     * @param imageFile - File object
     */
    override fun onDeleteClicked(imagePath: String, itemPos: Int, imageFile: File) {
        // Once the user ticks the checkbox in the dialog, this flag becomes false and later
        // deletes skip confirmation.
        if (BulkImageCompressor.showDeleteDialog) {
            showDeleteDialog(
                imagePath, itemPos, false, imageFile
            )
        } else {
            // Delete requests from the list always pass false, so the full-screen viewer is not
            // refreshed from here.
            deleteFile(
                imagePath, itemPos, false, imageFile
            )
        }
    }

    /**
     * Function to share the file
     * @param imagePath Absolute path of image to be shared
     */
    override fun onShareClicked(imagePath: String) {
        startShareImageIntent(context, imagePath)
    }

    /**
     * Function to start share intent
     * @param context Context object
     * @param imagePath Absolute path of image to be shared
     */
    private fun startShareImageIntent(context: Context?, imagePath: String) {
        val imageFile = File(imagePath)
        // The authority must match the FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        val imageUri = FileProvider.getUriForFile(
            context!!, "com.gp.Photo_Compress_PRO.fileprovider", imageFile
        )
        val imageIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, imageUri)
            // The type is fixed to JPEG whatever the file holds.
            type = "image/jpeg"
        }
        context.startActivity(Intent.createChooser(imageIntent, "Share Image"))
    }

    /**
     * Function to show delete dialog
     * @param imagePath Absolute path of image to be deleted
     * @param itemPos Position of the item in the recyclerview
     * @param isRequestFromStfalcon Boolean value, true if request made from stfalcon viewer
     * @param imageFile File object
     */
    private fun showDeleteDialog(
        imagePath: String, itemPos: Int, isRequestFromStfalcon: Boolean, imageFile: File
    ) {
        MaterialDialog(context!!).show {
            message(R.string.dialog_delete_msg)
            // The flag is only ever cleared here, never set back to true by this fragment.
            checkBoxPrompt(R.string.cb_dont_ask_delete) { b ->
                if (b) BulkImageCompressor.showDeleteDialog = false
            }
            negativeButton(R.string.btn_no) {
                dismiss()
            }
            positiveButton(R.string.btn_yes) {
                deleteFile(imagePath, itemPos, isRequestFromStfalcon, imageFile)
            }
        }
    }

    /**
     * Function to delete the file
     * @param imagePath Absolute path of image to be deleted
     * @param itemPos Position of the item in the recyclerview
     * @param isRequestFromStfalcon Boolean value, true if request made from stfalcon viewer
     * @param imageFile File object
     */
    private fun deleteFile(
        imagePath: String, itemPos: Int, isRequestFromStfalcon: Boolean, imageFile: File
    ) {
        val file = File(imagePath)
        if (file.exists()) {
            // The return value of delete is not checked, so the item is removed from the list even
            // if the file stays on disk.
            file.delete()
            // The list is removed from before the adapter is notified so the adapter sees the new
            // size; itemPos must still be a valid index or removeAt throws.
            imagesList.removeAt(itemPos)
            homeAdapter.onItemDeleted(itemPos)
            showEmptyState(imagesList)
            if (isRequestFromStfalcon) {
                // Only reached when the viewer was opened first; stfalconImageViewer is lateinit
                // and would throw if read before onImageClicked ran.
                stfalconImageViewer.updateImages(imagesList)
            }
        } else {
            val clHome = requireView().findViewById<ConstraintLayout>(R.id.clHome)
            Snackbar.make(
                clHome,
                clHome.resources.getString(R.string.error_delete),
                Snackbar.LENGTH_LONG
            ).show()
        }
    }
}
