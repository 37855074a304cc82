package dordeza.bulk.image.compressor.utils

import java.text.DecimalFormat

/**
 * Index into sizeUnits; the loop in getFileSize never passes its last entry, so sizes of 1024 TB
 * or more stay in TB.
 */
private val sizeUnits = arrayOf("B", "KB", "MB", "GB", "TB")

/**
 * Returns a size in bytes as readable text, such as "1.5 MB".
 * @param size Size in bytes
 */
fun getFileSize(size: Long): String {
    var value = size.toDouble()
    var unit = 0
    // Example: 1,572,864 bytes divides twice, to 1.5, so the text is "1.5 MB".
    while (value >= 1024 && unit < sizeUnits.size - 1) {
        value /= 1024
        unit++
    }
    // The pattern keeps at most one decimal and drops ".0", so 2048 gives "2 KB".
    return DecimalFormat("#,##0.#").format(value) + " " + sizeUnits[unit]
}
