/*
 * Robolectric tests of the compress screen, reached from Home's FAB with storage granted.
 * openCompress launches the app, taps the FAB and captures the picker request the screen starts at
 * once; answer replies to a request with file URIs or cancels it; compress checks the loading
 * dialog, then runs the main looper until it closes. Only openCompress sets the activity field, so
 * in each test it must run before any other helper.
 */
package dordeza.bulk.image.compressor

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import dordeza.bulk.image.compressor.utils.getFileSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CompressImageFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: FragmentActivity

    /** A photo in a gallery folder, outside the files folder. */
    private fun photo(name: String) = File(app.cacheDir, name).apply {
        outputStream().use {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }

    /** Goes from Home's FAB to the compress screen; returns the picker request it made at once. */
    private fun openCompress(): Intent {
        // Granted before launch, so Home loads its list instead of asking for the permission and
        // leaving its adapter null.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = launchApp()
        waitFor { activity.findViewById<RecyclerView>(R.id.rvHome).adapter != null }
        activity.findViewById<View>(R.id.fabMainActivity).performClick()
        idle()
        // nextStartedActivityForResult takes the request off the queue; if none was started it is
        // null and this line throws.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun toolbar() = activity.findViewById<Toolbar>(R.id.toolbarCompressImage)

    private fun pickAgain(): Intent {
        toolbar().menu.performIdentifierAction(R.id.miAddDeepFilter, 0)
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Answers the picker [request] with [files], as file URIs; with none, cancels it. */
    private fun answer(request: Intent, vararg files: File) {
        val uris = files.map { ClipData.Item(Uri.fromFile(it)) }
        // The first item seeds the ClipData and the rest follow in order; with no files, data
        // stays null.
        val data = uris.firstOrNull()?.let { first ->
            Intent().apply { clipData = ClipData(null, arrayOf("image/jpeg"), first).apply { uris.drop(1).forEach(::addItem) } }
        }
        // A null data gives RESULT_CANCELED, which ImagePicker.shouldHandle rejects.
        shadowOf(activity).receiveResult(request, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /** Picks [files], waits while the loading dialog shows, and returns the number of rows. */
    private fun compress(request: Intent, vararg files: File): Int {
        answer(request, *files)
        // Taken right after the result is delivered, so it must be the loading dialog and must
        // already be showing.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        waitFor { !loading.isShowing }
        return rows().adapter!!.itemCount
    }

    private fun rows() = activity.findViewById<RecyclerView>(R.id.rvCompressImage)

    private fun text(position: Int, id: Int) = rows().row<TextView>(position, id).text.toString()

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun pickerOpensAtOnceAndFromTheMenuAndUpShowsTheNewFileOnHome() {
        val request = openCompress()
        // The first request matches what ImagePicker.start builds: any image type, with multiple
        // selection allowed.
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        assertEquals(1, compress(pickAgain(), photo("a.jpg")))
        (0 until toolbar().childCount).map(toolbar()::getChildAt).first { it is ImageButton }.performClick()
        idle()
        val home = activity.findViewById<RecyclerView>(R.id.rvHome)
        waitFor { home.adapter != null }

        assertEquals("a.jpg", home.row<TextView>(0, R.id.tvNameHomeItem).text.toString())
    }

    @Test
    fun compressWritesSmallerJpegsListsTheirSizesAndANewPickReplacesThem() {
        val originals = listOf(photo("a.jpg"), photo("b.jpg"))
        assertEquals(2, compress(openCompress(), *originals.toTypedArray()))

        originals.forEachIndexed { position, original ->
            val result = File(app.filesDir, original.name)
            // The range 1 until length means the result is non-empty and strictly smaller than its
            // source.
            assertTrue(result.length() in 1 until original.length())
            // Masking with 0xFF turns each signed byte into 0 to 255; FF D8 FF is the JPEG
            // start-of-image marker plus the next marker's prefix.
            assertEquals(listOf(0xFF, 0xD8, 0xFF), result.readBytes().take(3).map { it.toInt() and 0xFF })
            assertEquals(original.name, text(position, R.id.tvNameCompressImageItem))
            assertEquals(getFileSize(original.length()), text(position, R.id.tvOriginalSizeCompressImageItem))
            assertEquals(getFileSize(result.length()), text(position, R.id.tvCompressedSizeCompressImageItem))
        }
        // A later pick of one file leaves one row, so new results replace the earlier two instead
        // of adding to them.
        assertEquals(1, compress(pickAgain(), photo("c.jpg")))
    }

    @Test
    fun aFileThatFailsIsCountedInALongToastAndTheGoodOnesAreListed() {
        // gone.jpg is never created, so of three picks the middle one fails and only the two real
        // photos become rows.
        assertEquals(2, compress(openCompress(), photo("a.jpg"), File(app.cacheDir, "gone.jpg"), photo("b.jpg")))

        // The error string is formatted with the failure count, here 1.
        assertEquals(app.getString(R.string.text_error_compress_image, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun cancelledFirstPickShowsEmptyStateAndALaterCancelKeepsTheResults() {
        answer(openCompress())
        idle()
        assertEquals(View.VISIBLE, visibility(R.id.groupEmptyStateCompressImage))
        assertEquals(View.GONE, visibility(R.id.fabShareAllCompressImage))

        assertEquals(1, compress(pickAgain(), photo("a.jpg")))
        // A cancel after a successful pick keeps the earlier row and the share-all FAB.
        answer(pickAgain())
        idle()
        assertEquals(1, rows().adapter!!.itemCount)
        assertEquals(View.GONE, visibility(R.id.groupEmptyStateCompressImage))
        assertEquals(View.VISIBLE, visibility(R.id.fabShareAllCompressImage))
    }

    @Test
    fun shareAllSendsEveryResultThroughTheProvider() {
        compress(openCompress(), photo("a.jpg"), photo("b.jpg"))

        activity.findViewById<View>(R.id.fabShareAllCompressImage).performClick()

        // Share-all starts SEND_MULTIPLE directly, not wrapped in a chooser as Home's single share
        // is.
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("image/jpeg", send.type)
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("a.jpg", "b.jpg"), uris.map { it.lastPathSegment })
        uris.forEach {
            assertEquals("com.gp.Photo_Compress_PRO.fileprovider", it.authority)
            val result = File(app.filesDir, it.lastPathSegment!!)
            // Reading through the content resolver returns the result's bytes, so the provider
            // maps these URIs onto filesDir; launchApp clears FileProvider's cache so it sees this
            // test's folder.
            assertTrue(result.readBytes().contentEquals(app.contentResolver.openInputStream(it)!!.readBytes()))
        }
    }
}
