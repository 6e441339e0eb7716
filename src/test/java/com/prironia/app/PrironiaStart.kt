package com.prironia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import com.prironia.app.nativeops.StandInBackend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start on this machine (README: `-Pstart`): Robolectric hosts the app. It starts the backend
 * stand-in, launches PrironiaNativeActivity and saves the screen it shows as a PNG; the app's own
 * classes do the rest. Not a test: surefire runs it only under the start profile.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class PrironiaStart {
    @Test
    fun start() {
        StandInBackend.start()
        val activity = Robolectric.buildActivity(PrironiaNativeActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("prironia.screen", "target/prironia-screen.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PrironiaNativeActivity's screen: $file")
    }
}
