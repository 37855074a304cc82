/*
 * Lets the user pick images, compresses each one to JPEG in the app's files directory, lists the
 * results and shares them all at once. onViewCreated opens the picker, and onActivityResult stores
 * the picked images and calls compressImages. That method compresses on the IO dispatcher, then
 * hides the loading dialog on the main thread, shows an interstitial ad if one is ready, and binds
 * the results to the RecyclerView. compressedImages is the shared result list: compressImages
 * fills it, and setupRecyclerView and shareAllImages read it, so it must be assigned before either
 * of them runs.
 */
package dordeza.bulk.image.compressor.fragment

import dordeza.bulk.image.compressor.R
import dordeza.bulk.image.compressor.adapter.CompressImageAdapter
import dordeza.bulk.image.compressor.model.CompressedImage
import dordeza.bulk.image.compressor.utils.getFileSize
import dordeza.core.base.BaseFragment
import dordeza.core.extensions.makeGone
import dordeza.core.extensions.makeVisible
import dordeza.core.extensions.toast

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import id.zelory.compressor.Compressor

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompressImageFragment : BaseFragment() {

    private lateinit var compressImageAdapter: CompressImageAdapter
    /**
     * Stays null until the picker first returns images; onActivityResult uses the null to decide
     * whether to show the empty state.
     */
    private var selectedImages: List<Image>? = null
    private lateinit var loadingDialog: MaterialDialog
    /**
     * A new list is assigned on every compression run, so a new selection replaces earlier results
     * instead of adding to them.
     */
    private lateinit var compressedImages: ArrayList<CompressedImage>
    /**
     * Created in initializeInterstitialAd, which has to run before any loadAd call.
     */
    private lateinit var interstitialAd: InterstitialAd

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_compress_image, container, false)
    }

    /**
     * The picker opens as soon as the view exists, and the ad object is created before its first
     * load is requested.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbarMenu()
        startImagePicker()
        initializeInterstitialAd()
        loadInterstitialAd()
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabShareAllCompressImage)
            .setOnClickListener { shareAllImages() }
    }

    /**
     * A picker result hides the empty state, shows the share button and compresses; any other
     * result while nothing has been picked yet shows the empty state; otherwise the current list
     * is kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            requireView().findViewById<Group>(R.id.groupEmptyStateCompressImage)
                .makeGone()
            requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabShareAllCompressImage)
                .show()
            // Replaces the previous selection as a whole.
            selectedImages = ImagePicker.getImages(data)
            compressImages()
        } else if (selectedImages == null) {
            requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabShareAllCompressImage)
                .hide()
            requireView().findViewById<Group>(R.id.groupEmptyStateCompressImage)
                .makeVisible()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * No drawer is set, and the fallback returns false, so Up does nothing extra when the nav
     * controller cannot navigate up.
     */
    private fun setupToolbarMenu() {
        val navController = findNavController()
        val appBarConfiguration =
            AppBarConfiguration
                .Builder(navController.graph)
                .setDrawerLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
        requireView().findViewById<Toolbar>(R.id.toolbarCompressImage)
            .setupWithNavController(navController, appBarConfiguration)
        requireView().findViewById<Toolbar>(R.id.toolbarCompressImage)
            .inflateMenu(R.menu.menu_compress_image)
        requireView().findViewById<Toolbar>(R.id.toolbarCompressImage)
            .setOnMenuItemClickListener { menuItem: MenuItem ->
                if (menuItem.itemId == R.id.miAddDeepFilter) {
                    startImagePicker()
                }
                // Returning true marks every menu click as handled, even for items other than the
                // picker item.
                true
            }
    }

    private fun startImagePicker() {
        // folderMode(false) shows images as a flat list rather than grouped by folder.
        ImagePicker.create(this)
            .folderMode(false)
            .toolbarFolderTitle(getString(R.string.text_select_image))
            .toolbarImageTitle(getString(R.string.text_tap_to_select))
            .imageDirectory(getString(R.string.text_bic_camera))
            .start()
    }

    private fun compressImages() {
        showLoadingDialog()
        lifecycleScope.launch { /*  Sets job's scope to UI thread*/
            compressedImages = arrayListOf<CompressedImage>()
            withContext(Dispatchers.IO) { /* Sets coroutines thread to IO(background thread)*/
                // Each image's exception is caught, so one bad file does not stop the others; for
                // example, 5 picked with 2 failing gives 3 list entries and a toast reporting 2.
                var unCompressedImages = 0
                selectedImages!!.forEach {
                    try {
                        val file = File(it.path)
                        // Output is JPEG written to the app-private files directory; the original
                        // file's size is kept alongside the compressed size for comparison.
                        val compressedImageFile = Compressor(context)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(context?.filesDir?.absolutePath)
                            .compressToFile(file)
                        val compressedImage = CompressedImage(
                            compressedImageFile.name,
                            compressedImageFile.absolutePath,
                            getFileSize(file.length()),
                            getFileSize(compressedImageFile.length())
                        )
                        compressedImages.add(compressedImage)
                    } catch (e: Exception) {
                        unCompressedImages++
                    }
                }
                // Dialog, ad and view work must happen on the main thread, so the coroutine
                // switches back after the loop.
                withContext(Dispatchers.Main) { /*  changes coroutine thread to UI thread*/
                    hideLoadingDialog()
                    // The ad is shown only if it has already loaded; the code does not wait for
                    // it.
                    if (interstitialAd.isLoaded) interstitialAd.show()
                    setupRecyclerView()
                    if (unCompressedImages > 0) {
                        context?.toast(
                            getString(
                                R.string.text_error_compress_image,
                                unCompressedImages
                            ),
                            Toast.LENGTH_LONG
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds a new adapter on each call so the list shows the current compressedImages.
     */
    internal fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rvCompressImage).layoutManager =
            LinearLayoutManager(context)
        compressImageAdapter = CompressImageAdapter(compressedImages, context)
        requireView().findViewById<RecyclerView>(R.id.rvCompressImage).adapter = compressImageAdapter
    }

    private fun showLoadingDialog() {
        // With outside-touch cancelling and auto-dismiss turned off, the dialog stays until
        // hideLoadingDialog dismisses it.
        loadingDialog = MaterialDialog(context!!).apply {
            customView(R.layout.dialog_loader)
            cancelOnTouchOutside(false)
            noAutoDismiss()
        }
        loadingDialog.show()
    }

    /**
     * Depends on showLoadingDialog having assigned loadingDialog first.
     */
    internal fun hideLoadingDialog() {
        loadingDialog.dismiss()
    }

    private fun shareAllImages() {
        val imageUris = arrayListOf<Uri>()
        compressedImages.forEach {
            val file = File(it.path)
            // FileProvider.getUriForFile throws IllegalArgumentException unless this authority
            // matches a provider declared in the manifest whose paths cover the files directory.
            val fileUri = FileProvider.getUriForFile(
                context!!,
                "com.gp.Photo_Compress_PRO.fileprovider",
                file
            )
            imageUris.add(fileUri)
        }
        val shareIntent = Intent().apply {
            // The intent carries all URIs together in EXTRA_STREAM, and its MIME type matches the
            // JPEG format used for compression.
            action = Intent.ACTION_SEND_MULTIPLE
            type = "image/jpeg"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
        }
        startActivity(shareIntent)

    }

    /**
     * Ad initializations
     */
    private fun initializeInterstitialAd() {
        interstitialAd = InterstitialAd(context)
        interstitialAd.adUnitId = getString(R.string.compress_image_interstitial_ad_id)
        // Loading again when the ad closes means a fresh ad can be ready for the next compression
        // run.
        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                loadInterstitialAd()
            }
        }
    }

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        interstitialAd.loadAd(adRequest)
    }
}
