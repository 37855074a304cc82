/*
 * Stand-in for the stfalcon image viewer, which Maven Central does not serve: only the members the
 * app calls. show() opens a full-screen dialog whose one ImageView the loader fills with the image
 * at the start position.
 */
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.widget.ImageView

class StfalconImageViewer<T> private constructor(
    private val imageView: ImageView,
    private val position: Int,
    private val loader: (ImageView, T) -> Unit
) {

    fun updateImages(images: List<T>) {
        images.getOrNull(position)?.let { loader(imageView, it) }
    }

    class Builder<T>(
        private val context: Context?,
        private val images: List<T>,
        private val loader: (ImageView, T) -> Unit
    ) {
        private var startPosition = 0

        fun withStartPosition(position: Int) = apply { startPosition = position }

        /**
         * Ignored here; the real viewer animates opening from this view.
         */
        fun withTransitionFrom(imageView: ImageView?) = this

        fun withImagesMargin(context: Context?, dimenRes: Int) = this

        fun withHiddenStatusBar(hidden: Boolean) = this

        fun show(): StfalconImageViewer<T> {
            val imageView = ImageView(context)
            loader(imageView, images[startPosition])
            Dialog(context!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                setContentView(imageView)
                show()
            }
            return StfalconImageViewer(imageView, startPosition, loader)
        }
    }
}
