package com.talsadex.app

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: starts the stand-in server, launches MainActivity under
 * Robolectric (deep link -Dstart.link, sign-in -Dstart.user and -Dstart.pin, both optional), lets
 * it settle, writes target/start.png and prints the texts on screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val user = System.getProperty("start.user")
        val link = System.getProperty("start.link")?.takeIf { it.isNotBlank() }
        launch(link)
        if (!user.isNullOrBlank()) {
            submitSignIn(user, System.getProperty("start.pin").orEmpty())
            unlockWithFace()
        }
        repeat(6) {
            Thread.sleep(500)
            compose.waitForIdle()
        }
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        File("target").mkdirs()
        File("target/start.png").outputStream().use { image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start.png; texts on screen:")
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
