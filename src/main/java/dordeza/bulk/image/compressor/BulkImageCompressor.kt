/*
 * Application subclass that runs once at process start, planting a Timber debug tree before
 * initializing Mobile Ads with the app ID from resources.
 */
package dordeza.bulk.image.compressor

import android.app.Application
import com.google.android.gms.ads.MobileAds
import timber.log.Timber

class BulkImageCompressor : Application() {

    override fun onCreate() {
        super.onCreate()
        initializeTimber()
        initializeAdmob()
    }

    private fun initializeAdmob() {
        MobileAds.initialize(this, getString(R.string.admob_app_id))
    }

    private fun initializeTimber() {
        Timber.plant(Timber.DebugTree())
    }

    companion object {
        /**
         * Process-wide flag, starting true on each launch, which other code can read or change
         * through the companion.
         */
        var showDeleteDialog = true
    }
}
