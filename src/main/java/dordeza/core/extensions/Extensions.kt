/*
 * Small extensions the screens share: row inflation, showing an image file, visibility toggles and
 * toasts.
 */
package dordeza.core.extensions

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.LayoutRes

/**
 * Uses the parent's layout params without attaching, so the caller adds the view itself.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View =
    LayoutInflater.from(context).inflate(layoutRes, this, false)

fun ImageView.loadImageFromPath(path: String) = setImageBitmap(BitmapFactory.decodeFile(path))

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

fun Context.toast(text: String, duration: Int) = Toast.makeText(this, text, duration).show()
