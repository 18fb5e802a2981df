/*
 * Launches MainActivity as the app starts and waits for Compose to settle. It then prints the
 * texts, non-empty editable values and content descriptions of every semantics root, labelling the
 * first root as the activity and any later one as a dialog. Finally it draws the window's decor
 * view into an ARGB bitmap and writes it out as a PNG; any failure in that step is printed instead
 * of failing the run.
 */
package com.torritia.appnativabus

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.BackendServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the app as its user starts it, MainActivity launched under
 * Robolectric against the backend replacement. Prints what the first screen shows and saves a
 * picture of it to target/start-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        println("Backend replacement on http://127.0.0.1:${BackendServer.port}/")
        val activity = launch(MainActivity::class.java)
        compose.waitForIdle()
        // The unmerged tree is used so that every child node's own text is reached rather than
        // merged into its parent.
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        roots.fetchSemanticsNodes().forEachIndexed { i, root ->
            println(if (i == 0) "== MainActivity ==" else "== dialog ==")
            printTexts(root)
        }
        // Throwable is caught so that a missing target directory or a drawing failure only prints
        // a line.
        try {
            val file = File("target/start-screen.png")
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture of the screen: ${file.absolutePath}")
        } catch (e: Throwable) {
            println("no picture: $e")
        }
    }

    /**
     * Walks the tree depth-first: plain texts are indented, non-empty editable text goes in
     * brackets and descriptions in parentheses.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println("  [${it.text}]") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  ($it)") }
        node.children.forEach(::printTexts)
    }
}
