/*
 * Robolectric tests of the Home screen, which lists the files in filesDir with their sizes, newest
 * first. file and jpeg seed that folder with a chosen size or width and modification time before
 * launch; launchHome grants storage, starts the app and runs the main looper until the list has an
 * adapter. The tests cover the permission request, the image viewer, sharing, deletion with its
 * confirmation and don't-ask-again option, and the FAB's navigation.
 */
package dordeza.bulk.image.compressor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.R as DialogR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE

    @After
    fun askBeforeDeleteAgain() {
        // Resets the global flag that the don't-ask-again test turns off, so later tests in the
        // process get the confirmation dialog again.
        BulkImageCompressor.showDeleteDialog = true
    }

    /** A file of [size] bytes in the files folder, last modified at [time]. */
    private fun file(name: String, size: Int, time: Long) =
        File(app.filesDir, name).apply { writeBytes(ByteArray(size)); setLastModified(time) }

    /** A JPEG [width] pixels wide in the files folder, last modified at [time]. */
    private fun jpeg(name: String, width: Int, time: Long) = File(app.filesDir, name).apply {
        outputStream().use {
            // Only the width varies, so it identifies which image the viewer shows.
            Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        setLastModified(time)
    }

    private fun launchHome(): FragmentActivity {
        shadowOf(app).grantPermissions(storage)
        // A non-null adapter is the sign that the history load has finished.
        return launchApp().also { activity -> waitFor { activity.rvHome().adapter != null } }
    }

    /** The user grants the permission that the activity last asked for. */
    private fun FragmentActivity.grantStorage() {
        val request = shadowOf(this).lastRequestedPermission
        // Granting first, then delivering the result with the recorded request code, makes both
        // the permission check and the callback see the grant.
        shadowOf(app).grantPermissions(storage)
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    private fun FragmentActivity.rvHome() = findViewById<RecyclerView>(R.id.rvHome)

    private fun FragmentActivity.rowCount() = rvHome().adapter!!.itemCount

    private fun FragmentActivity.emptyState() =
        findViewById<View>(R.id.groupEmptyStateHome).visibility

    private fun <T : View> FragmentActivity.row(position: Int, id: Int): T = rvHome().row(position, id)

    private fun FragmentActivity.text(position: Int, id: Int) = row<TextView>(position, id).text.toString()

    @Test
    fun historyListsFilesNewestFirstWithNameAndSize() {
        // 1536 bytes is 1.5 times 1024, shown as 1.5 KB; 1,572,864 divides by 1024 to 1536 and
        // again to 1.5, shown as 1.5 MB; the later time puts new.jpg first.
        file("old.jpg", 1536, 1_000_000)
        file("new.jpg", 1_572_864, 2_000_000)
        val activity = launchHome()

        assertEquals(2, activity.rowCount())
        assertEquals("new.jpg", activity.text(0, R.id.tvNameHomeItem))
        assertEquals("1.5 MB", activity.text(0, R.id.tvImageSizeHomeItem))
        assertEquals("old.jpg", activity.text(1, R.id.tvNameHomeItem))
        assertEquals("1.5 KB", activity.text(1, R.id.tvImageSizeHomeItem))
        assertEquals(View.GONE, activity.emptyState())
    }

    @Test
    fun emptyFilesFolderShowsEmptyState() {
        val activity = launchHome()

        assertEquals(0, activity.rowCount())
        assertEquals(View.VISIBLE, activity.emptyState())
    }

    @Test
    fun withoutPermissionHomeAsksAndAGrantLoadsHistory() {
        file("a.jpg", 10, 1_000_000)
        val activity = launchApp()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(storage), request.requestedPermissions.toList())
        // Without the grant Home asks for storage and loads nothing, so no adapter is set.
        assertNull(activity.rvHome().adapter)

        activity.grantStorage()
        waitFor { activity.rvHome().adapter != null }

        assertEquals(1, activity.rowCount())
    }

    @Test
    fun leavingHomeBeforeTheListIsLoadedDoesNotCrash() {
        var crash: Throwable? = null
        // Records any uncaught exception on this thread instead of failing at once, so the
        // assertion below reports it.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        file("a.jpg", 10, 1_000_000)
        val activity = launchApp()
        activity.grantStorage()

        // Home is left right after the grant, before its background load has been awaited.
        activity.findViewById<View>(R.id.fabMainActivity).performClick()
        idle()
        // The pause lets the load finish; the second idle runs whatever it posted back after Home
        // is gone.
        Thread.sleep(200)
        idle()
        Thread.currentThread().uncaughtExceptionHandler = null

        assertNull(crash)
    }

    @Test
    fun tappingARowImageOpensTheViewerAtThatRow() {
        // The wider, newer image is row 0, so width 20 identifies row 1's image.
        jpeg("wide.jpg", 30, 2_000_000)
        jpeg("narrow.jpg", 20, 1_000_000)
        val activity = launchHome()

        activity.row<View>(1, R.id.ivMainHomeItem).performClick()

        val viewer = ShadowDialog.getLatestDialog()
        assertTrue(viewer.isShowing)
        // The viewer's dialog holds a single ImageView as its content, filled by the loader with
        // the start-position image.
        val image = viewer.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        assertEquals(20, (image.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun shareSendsTheFileThroughTheProvider() {
        val image = jpeg("a.jpg", 20, 1_000_000)
        val activity = launchHome()

        activity.row<View>(0, R.id.ivShareHomeItem).performClick()

        // Home shares one file through a chooser wrapping an ACTION_SEND intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.gp.Photo_Compress_PRO.fileprovider", uri.authority)
        // The bytes read through the provider URI match the file, so the URI points at it in
        // filesDir.
        assertTrue(image.readBytes().contentEquals(app.contentResolver.openInputStream(uri)!!.readBytes()))
    }

    /** Taps the delete icon of the row at [position]; returns the latest dialog. */
    private fun FragmentActivity.delete(position: Int): MaterialDialog {
        row<View>(position, R.id.ivDeleteHomeItem).performClick()
        // The cast fails unless the newest dialog is a MaterialDialog.
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    private fun MaterialDialog.press(id: Int) = view.findViewById<View>(id).performClick()

    @Test
    fun deleteAsksFirstThenYesDeletesFileAndRow() {
        val first = file("first.jpg", 10, 2_000_000)
        val second = file("second.jpg", 10, 1_000_000)
        val activity = launchHome()

        // Row 0 is first.jpg, the newer file.
        val dialog = activity.delete(0)
        assertTrue(dialog.isShowing)
        val message = dialog.view.findViewById<TextView>(DialogR.id.md_text_message).text.toString()
        assertEquals(app.getString(R.string.dialog_delete_msg), message)
        // The negative button leaves both the file and the row.
        dialog.press(DialogR.id.md_button_negative)
        assertTrue(first.exists())
        assertEquals(2, activity.rowCount())

        activity.delete(0).press(DialogR.id.md_button_positive)
        assertFalse(first.exists())
        assertEquals(1, activity.rowCount())
        assertEquals("second.jpg", activity.text(0, R.id.tvNameHomeItem))
        assertEquals(View.GONE, activity.emptyState())

        // Deleting the last row brings the empty state back.
        activity.delete(0).press(DialogR.id.md_button_positive)
        assertFalse(second.exists())
        assertEquals(0, activity.rowCount())
        assertEquals(View.VISIBLE, activity.emptyState())
    }

    @Test
    fun afterDontAskAgainDeletesSkipTheDialog() {
        file("first.jpg", 10, 2_000_000)
        val second = file("second.jpg", 10, 1_000_000)
        val activity = launchHome()

        val dialog = activity.delete(0)
        // Checking the prompt box then confirming turns confirmation off for later deletes.
        dialog.press(DialogR.id.md_checkbox_prompt)
        dialog.press(DialogR.id.md_button_positive)

        // The latest dialog is still the old one, so no new dialog opened, yet second.jpg was
        // deleted straight away.
        assertSame(dialog, activity.delete(0))
        assertFalse(second.exists())
        assertEquals(0, activity.rowCount())
    }

    @Test
    fun deletingAFileAlreadyGoneShowsErrorAndKeepsTheRow() {
        val gone = file("gone.jpg", 10, 1_000_000)
        val activity = launchHome()
        // The file vanishes after the list has loaded, so the row still points at it.
        gone.delete()

        activity.delete(0).press(DialogR.id.md_button_positive)

        val snackbar = com.google.android.material.R.id.snackbar_text
        // The snackbar appears through looper tasks, so its text view is awaited.
        waitFor { activity.findViewById<TextView>(snackbar) != null }
        assertEquals(app.getString(R.string.error_delete), activity.findViewById<TextView>(snackbar).text.toString())
        assertEquals(1, activity.rowCount())
    }

    @Test
    fun fabGoesToCompressHidingTheBarAndBackShowsIt() {
        val activity = launchHome()
        val bar = activity.findViewById<View>(R.id.bottomAppBar)
        val fab = activity.findViewById<View>(R.id.fabMainActivity)

        fab.performClick()
        idle()
        val navController = activity.findNavController(R.id.navHostFragment)
        // The FAB navigates to the compress destination and hides both itself and the bottom bar;
        // Back restores them.
        assertEquals(R.id.compressImageFragment, navController.currentDestination?.id)
        assertEquals(View.GONE, bar.visibility)
        assertEquals(View.GONE, fab.visibility)

        activity.onBackPressed()
        idle()
        assertEquals(R.id.homeFragment, navController.currentDestination?.id)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(View.VISIBLE, fab.visibility)
    }
}
