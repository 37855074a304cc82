package dordeza.bulk.image.compressor.model

/**
 * One compression result; the sizes are already formatted for display.
 */
data class CompressedImage(
    val name: String,
    val path: String,
    val originalSize: String,
    val compressedSize: String
)
