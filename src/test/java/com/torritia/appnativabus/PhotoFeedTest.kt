/*
 * Tests the photo feed screen against BackendServer's store. upload() seeds pictures and their
 * comments straight into the store, and open() logs in and launches PhotoFeedActivity. Each test
 * then reads the rendered list, answers gallery or camera requests through Robolectric's activity
 * results, or adds a comment. A snackbar holds back later ones, so afterSnackbar moves Compose's
 * clock past it before the next step. BackendServer.httpError and unreachable are switched
 * mid-test to drive the failure paths, and they are reset before the next call is expected to
 * succeed.
 */
package com.torritia.appnativabus

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.BackendServer
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PhotoFeedTest : AppTest() {
    /**
     * A short fixed byte array used as picture content; stored uploads are compared byte for byte
     * against it, or against it doubled.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())

    private fun upload(name: String, vararg comments: String): String {
        // The URL points at BackendServer's own port, so the feed can fetch the picture back; the
        // name only keeps each URL distinct.
        val url = "http://127.0.0.1:${BackendServer.port}/uploads/files/$name.jpg"
        store {
            uploads.add(url to jpeg)
            // Comments are keyed by the picture's URL; with no comments no entry is made, so the
            // picture starts without a list.
            if (comments.isNotEmpty()) this.comments[url] = comments.toMutableList()
        }
        return url
    }

    private fun open(): PhotoFeedActivity {
        loggedIn()
        return launch(PhotoFeedActivity::class.java)
    }

    /** Lets a snackbar run out (it holds back what comes after it). */
    private fun afterSnackbar(text: String) {
        waitForText(text)
        // Moves Compose's test clock 5000 ms ahead so the snackbar times out without any real
        // waiting.
        compose.mainClock.advanceTimeBy(5_000)
    }

    @Test
    fun feedShowsEachPictureNewestFirstWithItsCommentsRefreshesScrollsAndGoesBack() {
        upload("1", "Primera"); upload("2", "Segunda"); upload("3", "Tercera")
        // The indeterminate progress bar is asserted inside the lock, before the feed has arrived.
        val activity = synchronized(BackendServer) { // holds the server's answer back
            open().also { compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists() }
        }
        // Picture 3 was uploaded last, so it is on top and picture 1 is off-screen; after
        // scrolling down to picture 1, picture 3 has left the screen.
        waitForText("Tercera") // the newest, on top
        compose.onNodeWithText("Primera").assertDoesNotExist()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Segunda"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Primera"))
        compose.onNodeWithText("Tercera").assertDoesNotExist()
        // Tapping Inicio brings the list back to the top, which makes picture 3 visible again.
        compose.onNodeWithText("Inicio", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Tercera").assertIsDisplayed()

        upload("4", "Cuarta")
        // A picture added to the store after launch only shows once Refrescar reloads the feed.
        compose.onNodeWithContentDescription("Refrescar").performClick()
        waitForText("Cuarta")
        compose.onNodeWithContentDescription("Atrás").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyFeedSaysSo() {
        open()
        waitForText("Todavía no hay publicaciones")
    }

    @Test
    fun uploadsFromGalleryAndCameraReachTheServerAndTheFeed() {
        val activity = open()
        waitForText("Todavía no hay publicaciones")
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg))
        compose.onNodeWithContentDescription("Subir foto").performClick()
        compose.onNodeWithText("Galería").performClick()
        // The gallery pick is an ACTION_GET_CONTENT started for a result; answering it with the
        // registered URI uploads its bytes, posted to upload.php with the user's id and name.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        afterSnackbar("Imagen subida")
        waitForText("Comentar")
        assertArrayEquals(jpeg, store { uploads.single() }.second)
        val sent = BackendServer.requests.last { it.path == "uploads/upload.php" }.params
        assertEquals(mapOf("user_id" to "1", "username" to "conductor"), sent)

        compose.onNodeWithContentDescription("Subir foto").performClick()
        compose.onNodeWithText("Cámara").performClick()
        val shot = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The camera intent carries an output URI; the test writes doubled bytes to the cache file
        // named by that URI's last path segment, then returns RESULT_OK with no data.
        File(activity.cacheDir, shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(jpeg + jpeg)
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null)
        afterSnackbar("Imagen subida")
        // Two Comentar buttons mean both uploads are in the feed; the second stored upload holds
        // the camera's doubled bytes.
        waitUntil { compose.onAllNodesWithText("Comentar").fetchSemanticsNodes().size == 2 }
        assertArrayEquals(jpeg + jpeg, store { uploads[1] }.second)

        BackendServer.httpError = 500
        compose.onNodeWithContentDescription("Subir foto").performClick()
        compose.onNodeWithText("Galería").performClick()
        // The stream is registered again because the first one has already been read; with
        // httpError at 500, the message shows the failed upload's status.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitForText("Error al subir imagen HTTP 500")
    }

    @Test
    fun commentIsSavedForItsPictureAndAFailedCallKeepsTheDialog() {
        val url = upload("1")
        open()
        waitForText("Comentar")
        compose.onNodeWithText("Comentar").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Buen aparcamiento")
        // With the server unreachable the add fails, and the error text plus the still-open
        // Comentarios dialog show the typed comment is kept.
        BackendServer.unreachable = true
        compose.onNodeWithText("Añadir").performClick()
        waitForText("Error al añadir comentario: ", substring = true)
        compose.onNodeWithText("Comentarios").assertExists()

        BackendServer.unreachable = false
        // The retry sends the text still in the field; success closes the dialog and stores the
        // comment under that picture's URL.
        compose.onNodeWithText("Añadir").performClick()
        afterSnackbar("Comentario añadido")
        compose.onNodeWithText("Comentarios").assertDoesNotExist()
        waitForText("Buen aparcamiento")
        assertEquals(listOf("Buen aparcamiento"), store { comments[url] })
    }
}
