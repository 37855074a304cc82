package dordeza.bulk.image.compressor

import androidx.appcompat.app.AppCompatActivity

/**
 * Launcher activity: hosts the navigation graph (Home first), the bottom app bar and the FAB.
 */
class MainActivity : AppCompatActivity(R.layout.activity_main)
