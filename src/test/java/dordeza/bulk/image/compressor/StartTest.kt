/*
 * Checks a plain launch: the application class, a planted Timber tree, and Home as the start
 * destination with the bottom bar and FAB visible.
 */
package dordeza.bulk.image.compressor

import android.view.View
import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsOnHomeWithBottomBarAndFab() {
        val activity = launchApp()

        assertTrue(activity.application is BulkImageCompressor)
        // A count above zero means at least one logging tree was planted during startup.
        assertTrue(Timber.treeCount() > 0)
        assertEquals(R.id.homeFragment, activity.findNavController(R.id.navHostFragment).currentDestination?.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomAppBar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fabMainActivity).visibility)
    }
}
