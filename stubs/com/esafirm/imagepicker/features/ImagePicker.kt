/*
 * Stand-in for the esafirm image picker, which Maven Central does not serve: only the members the
 * app calls. start() has the fragment open the system picker for several images; the file:// URIs
 * it returns become Images.
 */
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.model.Image

class ImagePicker private constructor(private val fragment: Fragment) {

    /**
     * These options are ignored here, unlike in the real picker.
     */
    fun folderMode(folderMode: Boolean) = this

    fun toolbarFolderTitle(title: String) = this

    fun toolbarImageTitle(title: String) = this

    fun imageDirectory(directory: String) = this

    fun start() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        private const val REQUEST_CODE = 553

        @JvmStatic
        fun create(fragment: Fragment) = ImagePicker(fragment)

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?) =
            requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null

        @JvmStatic
        fun getImages(data: Intent?): List<Image> {
            val clipData = data?.clipData
            val uris = if (clipData != null) {
                (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
            } else {
                listOfNotNull(data?.data)
            }
            return uris.map { Image(it.path!!) }
        }
    }
}
