/*
 * RecyclerView adapter that shows compressed-image results, one row per CompressedImage. Rows show
 * a thumbnail, the name and the original and compressed sizes. Each row's views are looked up once
 * in its holder and refilled from the list on every bind. Rows take no clicks, and the list is
 * never changed here, so the row count stays fixed.
 */
package dordeza.bulk.image.compressor.adapter

import dordeza.bulk.image.compressor.R
import dordeza.bulk.image.compressor.model.CompressedImage
import dordeza.core.extensions.inflate
import dordeza.core.extensions.loadImageFromPath
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView

class CompressImageAdapter(
    private var imagesList: List<CompressedImage>,
    val context: Context?
) : RecyclerView.Adapter<CompressImageAdapter.CompressImageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompressImageViewHolder {
        return CompressImageViewHolder(parent.inflate(R.layout.item_compress_image))
    }

    /**
     * The sizes are assigned as they are, so any formatting must already be done in
     * CompressedImage.
     */
    override fun onBindViewHolder(holder: CompressImageViewHolder, position: Int) {
        val image = imagesList[position]

        holder.mainImage.loadImageFromPath(image.path)

        holder.imageName.text = image.name

        holder.originalSize.text = image.originalSize

        holder.compressedSize.text = image.compressedSize
    }

    override fun getItemCount() = imagesList.size

    /**
     * findViewById runs only when a holder is created, not on each rebind.
     */
    class CompressImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainImage: AppCompatImageView = view.findViewById(R.id.ivMainCompressImageItem)
        val imageName: MaterialTextView = view.findViewById(R.id.tvNameCompressImageItem)
        val originalSize: MaterialTextView = view.findViewById(R.id.tvOriginalSizeCompressImageItem)
        val compressedSize: MaterialTextView =
            view.findViewById(R.id.tvCompressedSizeCompressImageItem)
    }

}
