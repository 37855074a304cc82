package dordeza.bulk.image.compressor

import android.app.Activity
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the launcher activity that the manifest names, as Android would. */
fun launchApp(): FragmentActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(launcher, intent).setup().get() as FragmentActivity
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper's tasks one by one, as the background work posts them, until [done]. */
fun waitFor(done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(1000) {
        if (done()) return
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
    }
    fail("timed out")
}
