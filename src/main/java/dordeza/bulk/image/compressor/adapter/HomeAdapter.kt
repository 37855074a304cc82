/*
 * RecyclerView adapter for the home list of image files that passes taps to a HomeAdapterActions
 * listener. Rows are read from a private copy of the list, which the owner trims through
 * onItemDeleted. Each row shows the thumbnail, the name and the size read from disk.
 */
package dordeza.bulk.image.compressor.adapter

import dordeza.bulk.image.compressor.R
import dordeza.bulk.image.compressor.utils.getFileSize
import dordeza.core.extensions.inflate
import dordeza.core.extensions.loadImageFromPath
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import java.io.File

class HomeAdapter(
    private var imagesList: List<File>, listener: HomeAdapterActions,
    val context: Context?
) : RecyclerView.Adapter<HomeAdapter.HomeViewHolder>() {

    /**
     * A separate copy, so removals in onItemDeleted leave the caller's list unchanged; imagesList
     * is not read after construction.
     */
    private val mImagesList = ArrayList<File>(imagesList)
    private var mListener: HomeAdapterActions = listener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        return HomeViewHolder(parent.inflate(R.layout.item_home))
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        val image = mImagesList[position]

        holder.mainImage.loadImageFromPath(image.absolutePath)

        holder.imageName.text = image.name

        // The size is read from the file each time the row is bound, so a file changed on disk
        // shows its new size when the row is rebound.
        holder.imageSize.text = getFileSize(image.length())

        // These listeners capture the position from the time of binding; that value stays right
        // only because onItemDeleted rebinds the rows that move up.
        holder.mainImage.setOnClickListener {
            mListener.onImageClicked(holder.mainImage, image, position)
        }

        holder.shareImage.setOnClickListener {
            mListener.onShareClicked(image.absolutePath)
        }

        holder.deleteImage.setOnClickListener {
            mListener.onDeleteClicked(image.absolutePath, position, image)
        }
    }

    override fun getItemCount(): Int {
        return mImagesList.size
    }

    class HomeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainImage: AppCompatImageView = view.findViewById(R.id.ivMainHomeItem)
        val imageName: MaterialTextView = view.findViewById(R.id.tvNameHomeItem)
        val imageSize: MaterialTextView = view.findViewById(R.id.tvImageSizeHomeItem)
        val shareImage: AppCompatImageView = view.findViewById(R.id.ivShareHomeItem)
        val deleteImage: AppCompatImageView = view.findViewById(R.id.ivDeleteHomeItem)
    }

    interface HomeAdapterActions {
        fun onImageClicked(imageView: AppCompatImageView, imageFile: File, itemPos: Int)
        fun onShareClicked(imagePath: String)
        fun onDeleteClicked(imagePath: String, itemPos: Int, imageFile: File)
    }

    /**
     * Removes the row and rebinds from the removed index on. For example, deleting index 2 of 5
     * leaves 4 files, and rows 2 and 3 rebind so their listeners capture their new positions. A
     * position outside the list makes removeAt throw.
     */
    fun onItemDeleted(position: Int) {
        mImagesList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, mImagesList.size)
    }

}
