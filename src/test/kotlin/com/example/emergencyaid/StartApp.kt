/*
 * Finds the package's unlabelled launcher activity through the package manager, builds it with a
 * matching launcher intent and idles so that loaded data is shown. It then walks the activity's
 * views for output and renders the decor view into a bitmap, which is written out as a PNG.
 */
package com.example.emergencyaid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (its name keeps it out of `mvn test`): Robolectric starts
 * MyApp and the launcher screen that the manifest names, then this prints the screen's texts and
 * hints and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher entry that carries the app's own label; the admin entry has a label of its own.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first throws if every launcher entry has a label of its own.
        val entry = app.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo }
            .first { it.nonLocalizedLabel == null && it.labelRes == 0 }
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(entry.name) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launcher.setClassName(app, entry.name)).setup().get()
        idle()
        println("${app.javaClass.simpleName} started ${screen.simpleName}:")
        for (view in activity.views().filterIsInstance<TextView>()) {
            // Empty text falls back to the hint in brackets; views with neither are skipped.
            if (view.text.isNotEmpty()) println("  ${view.text}") else if (view.hint != null) println("  [${view.hint}]")
        }
        val root = activity.window.decorView
        // createBitmap throws if the decor view was never laid out and so has zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, whose target folder must
        // already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
