/*
 * Robolectric tests of the login screen in MainActivity, driven through Compose's test rule:
 * validation, success and failure outcomes, saved credentials, server announcements, the one-time
 * account warning, the ad delay and the outside links. The start helper sets the ad and warning
 * flags in the "auth" preferences and relaunches the activity, and checks read the same
 * preferences, the backend's request log and the intents the activity starts.
 */
package com.torritia.appnativabus

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.BackendServer
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest : AppTest() {
    /**
     * A getter, so every access reads the preferences again and sees what the app wrote.
     */
    private val auth get() = app.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /** Ads off and the account warning already read, unless a test says otherwise. */
    private fun start(ads: Boolean = false, warningRead: Boolean = true): MainActivity {
        // commit writes synchronously, so the flags are in place before the activity reads them;
        // disable_ads is the inverse of ads.
        auth.edit().putBoolean("disable_ads", !ads).putBoolean("account_warning_shown", warningRead).commit()
        // launch closes the activity started before, so each call starts a fresh login screen.
        return launch(MainActivity::class.java)
    }

    private fun login(email: String, password: String) {
        // Each field is cleared first because a previous login can leave it prefilled.
        compose.onNodeWithText("Correo").performTextClearance()
        compose.onNodeWithText("Correo").performTextInput(email)
        compose.onNodeWithText("Contrase帽a").performTextClearance()
        compose.onNodeWithText("Contrase帽a").performTextInput(password)
        compose.onNodeWithText("LOGIN").performClick()
    }

    private fun assertView(activity: MainActivity, url: String) {
        // nextStarted removes the intent it returns, so consecutive checks see consecutive
        // launches in order.
        val intent = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun paidUserLogsInOpensTheMapAndIsPrefilledNextTime() {
        BackendServer.markPaid("premium@example.com")
        val activity = start()
        login("premium@example.com", "bus1234")
        // The screen finishes itself after starting the map, so finishing marks the end of the
        // login.
        waitUntil { activity.isFinishing }
        assertEquals(MapActivity::class.java.name, nextStarted(activity)?.component?.className)
        assertEquals(3, auth.getInt("user_id", 0))
        assertEquals("premium", auth.getString("username", null))
        assertTrue(auth.getBoolean("disable_ads", false))
        assertEquals("premium@example.com" to "bus1234", CredentialManager.getCredentials(app))
        val saved = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).all.values
        // The credentials come back through CredentialManager, yet no raw value stored in
        // login_prefs contains the password.
        assertTrue(saved.none { "bus1234" in it.toString() }) // the password is kept sealed

        start()
        compose.onNodeWithText("premium@example.com").assertExists()
        val password = compose.onNodeWithText("Contrase帽a").fetchSemanticsNode().config[SemanticsProperties.EditableText]
        // 7 is the length of the password typed above, so the field is prefilled with it even
        // though its text is not compared.
        assertEquals(7, password.length)
    }

    @Test
    fun blankFieldsShowTheirErrorsAndSendNothing() {
        start()
        compose.onNodeWithText("LOGIN").performClick()
        compose.onNodeWithText("Debes indicar un correo.").assertExists()
        compose.onNodeWithText("Debes indicar tu contraseña.").assertExists()
        compose.onNodeWithText("Correo").performTextInput("conductor@example.com")
        compose.onNodeWithText("LOGIN").performClick()
        compose.onNodeWithText("Debes indicar un correo.").assertDoesNotExist()
        compose.onNodeWithText("Debes indicar tu contraseña.").assertExists()
        // Lets any request the clicks started reach the backend before checking that none was a
        // login.
        waitUntil { true }
        assertTrue(BackendServer.requests.none { it.path == "login.php" })
    }

    @Test
    fun refusedAndFailedLoginsSayWhy() {
        val activity = start()
        login("conductor@example.com", "mala")
        // The cases below run in one activity, one after another, so each login clears and retypes
        // both fields.
        waitForText("Usuario o contraseña incorrectos")

        login("bloqueado@example.com", "bus1234")
        waitForText("锟斤拷kEstaras bloqueado!")
        // The blocked-account message stays until its button is pressed, and the next login needs
        // it gone.
        compose.onNodeWithText("Entendido").performClick()

        BackendServer.unreachable = true
        login("conductor@example.com", "bus1234")
        // Only the prefix is fixed; the rest of the message comes from the connection failure.
        waitForText("Error de conexión: ", substring = true)
        BackendServer.unreachable = false

        login("conductor@example.com", "bus1234")
        waitForText("Cuenta no encontrada")
        compose.onNodeWithText("REGISTRARME").performClick()
        // Each button of the not-found answer starts a view intent, and the activity stays open
        // with no user id stored, which reads as the default 0.
        assertView(activity, "https://portal.example/register.php")
        compose.onNodeWithText("VOLVER A LA WEB").performClick()
        assertView(activity, "https://portal.example")
        assertFalse(activity.isFinishing)
        assertEquals(0, auth.getInt("user_id", 0))
    }

    @Test
    fun announcementShowsOnceUntilReadOrFollowed() {
        start()
        waitUntil { BackendServer.requests.any { it.path == "announcements.php" } }
        // With no announcement on the backend no dialog opens, so no button with this text exists.
        compose.onAllNodesWithText("Entendido").assertCountEquals(0)

        BackendServer.addAnnouncement("android", BackendServer.Announcement("a1", "Nueva versión", "Mejoras en el mapa", null, null))
        start()
        waitForText("Nueva versión")
        // Two nodes carry this text here, and the click goes to the second.
        compose.onAllNodesWithText("Entendido")[1].performClick()
        compose.onNodeWithText("Nueva versión").assertDoesNotExist()
        assertEquals("a1", auth.getString("last_announcement_id", null))
        start()
        // One announcements request per start, three so far; the saved id a1 keeps the same
        // announcement from showing again.
        waitUntil { BackendServer.requests.count { it.path == "announcements.php" } == 3 }
        compose.onNodeWithText("Nueva versión").assertDoesNotExist()

        BackendServer.addAnnouncement("android", BackendServer.Announcement("a2", "Encuesta", "Danos tu opinión", "Responder", "https://portal.example/encuesta"))
        val activity = start()
        waitForText("Encuesta")
        compose.onNodeWithText("Responder").performClick()
        // Following the call to action both opens its URL and saves the id, like the plain
        // confirm.
        assertView(activity, "https://portal.example/encuesta")
        assertEquals("a2", auth.getString("last_announcement_id", null))
        compose.onNodeWithText("Encuesta").assertDoesNotExist()

        BackendServer.addAnnouncement("android", BackendServer.Announcement("a3", "Aviso caído", "-", null, null))
        BackendServer.unreachable = true
        // With the backend unreachable the fetch fails and no dialog appears, even though a3 is
        // new.
        start()
        waitUntil { true }
        compose.onNodeWithText("Aviso caído").assertDoesNotExist()
    }

    @Test
    fun accountWarningShowsUntilUnderstood() {
        start(warningRead = false)
        compose.onNodeWithText(" Aviso importante").assertExists()
        compose.onNodeWithText("Entendido").performClick()
        compose.onNodeWithText(" Aviso importante").assertDoesNotExist()
        // Launched directly, not through start, so the flag the app saved is not overwritten.
        launch(MainActivity::class.java)
        compose.onNodeWithText(" Aviso importante").assertDoesNotExist()
    }

    @Test
    fun adsHoldLoginFiveSecondsAndPlaceTheBanner() {
        val activity = start(ads = true)
        compose.onNodeWithText("Cargando anuncio...").assertExists()
        compose.onNodeWithText("LOGIN").assertDoesNotExist()
        assertTrue(findViews(activity.window.decorView).any { it is AdView })
        // The login form appears only after five seconds on Compose's clock.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("LOGIN").assertExists()

        val noAds = start(ads = false)
        compose.onNodeWithText("LOGIN").assertExists()
        // Without ads the form shows at once and no ad view is placed anywhere in the view tree.
        assertNull(findViews(noAds.window.decorView).firstOrNull { it is AdView })
    }

    @Test
    fun registerAndSupportLinksOpenTheBrowser() {
        val activity = start()
        compose.onNodeWithText("¿No tienes cuenta? Regístrate").performClick()
        // Each click is checked against the next started intent, in the order of the clicks.
        assertView(activity, "https://portal.example/register.php")
        compose.onNodeWithText("Soporte").performClick()
        assertView(activity, "https://wa.me/34600000000")
    }
}
