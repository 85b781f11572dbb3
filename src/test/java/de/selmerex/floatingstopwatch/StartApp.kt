/*
 * Launches the app's launcher activity inside Robolectric and dumps what it shows. start looks up
 * the package's launch intent, builds and sets up the activity it names, and runs queued
 * main-looper work. It then walks the decor view tree printing visible texts and draws the whole
 * tree into a PNG. main wraps the run in JUnitCore so it works as a plain program, printing
 * failure traces and mapping the outcome to an exit code.
 */
package de.selmerex.floatingstopwatch

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app in Robolectric as a launcher would: the manifest creates App, the launcher intent
 * opens the main activity, then the texts on the screen are printed and the screen is saved as
 * target/main-screen.png. Not a test: `mvn -q -Pstart test-compile exec:exec` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class StartApp {

    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The class comes from the launch intent's component, so whichever activity the manifest
        // marks as launcher is started, not a fixed class.
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Idling runs work posted during setup, so the screen is settled before its texts are read
        // or drawn.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("Screen of ${activityClass.simpleName}:")
        printTexts(root)

        // The bitmap takes the decor view's laid-out size, which follows the w400dp-h760dp
        // qualifier in Config.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped with all its children.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            // Exit code 0 only when JUnit reports no failure.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
