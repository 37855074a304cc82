package dordeza.bulk.image.compressor

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the launcher activity that the manifest names, as Android would. */
fun launchApp(): FragmentActivity {
    val app = RuntimeEnvironment.getApplication()
    // FileProvider keeps each authority's folders for the process, but each test has a files folder of its own.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    // Uses the launch intent, so the test follows whatever activity the manifest marks as
    // launcher.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(launcher, intent).setup().get() as FragmentActivity
    // setup() stops at resumed; idle() then runs what the fragments posted.
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper's tasks one by one, as the background work posts them, until [done]. */
fun waitFor(done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    // 1000 rounds, each sleeping up to 10 ms when idle, bound the wait to about ten seconds.
    repeat(1000) {
        if (done()) return
        // When the looper is idle, sleeping gives background threads time to post.
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
    }
    fail("timed out")
}

/** The view [id] in the row at [position], once the list is laid out. */
fun <T : View> RecyclerView.row(position: Int, id: Int): T {
    // A detached list never lays itself out, so it is measured by hand; a row outside these 2000
    // pixels has no holder, and !! throws.
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 2000)
    return findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
}
