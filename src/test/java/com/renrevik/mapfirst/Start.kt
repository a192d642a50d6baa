/*
 * The order of steps matters: the activity is set up, a second of clock passes so that frames can
 * run, and the decor view is drawn into a PNG. Only then is the Compose root found under the decor
 * view and its semantics tree printed depth first.
 */
package com.renrevik.mapfirst

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The README's start command, not a test (surefire leaves it out of `mvn test`): MainActivity
 * created and set going in Robolectric, its host here; it writes a screenshot of the window to
 * target/mapfirst.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp-xhdpi")
class Start {
    @Test
    fun start() {
        // The Map tab recomposes at every frame (refreshMap), so frames run only as the clock moves.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the choreographer paused, only this clock advance runs frames, which lets the first
        // composition and layout finish before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val window = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode is what makes
        // the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/mapfirst.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        println("Texts on screen:")
        printTexts(composeRoot(window)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * Searches depth first: the view itself when it is the Compose root, otherwise the first match
     * among its children in child order, and null when there is none.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun printTexts(node: SemanticsNode) {
        // A text field's current content wins over its Text list, so what was typed is printed.
        // Empty strings are skipped below.
        val texts = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }
            ?: node.config.getOrNull(SemanticsProperties.Text)
        texts?.forEach { if (it.isNotEmpty()) println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
