package com.torritia.appnativabus

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest : AppTest() {
    private fun login(email: String, password: String) {
        compose.onNodeWithText("Correo").performTextInput(email)
        compose.onNodeWithText("Contrase帽a").performTextInput(password)
        compose.onNodeWithText("LOGIN").performClick()
    }

    @Test
    fun paidUserLogsInAndOpensTheMap() {
        BackendServer.markPaid("conductor@example.com")
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putBoolean("disable_ads", true).commit()
        val activity = launch(MainActivity::class.java)
        compose.onNodeWithText("Entendido").performClick()
        login("conductor@example.com", "bus1234")
        waitUntil { activity.isFinishing }
        assertEquals(MapActivity::class.java.name, nextStarted(activity)?.component?.className)
        val auth = app.getSharedPreferences("auth", Context.MODE_PRIVATE)
        assertEquals(1, auth.getInt("user_id", 0))
        assertEquals("conductor", auth.getString("username", null))
        assertTrue(CredentialManager.getCredentials(app) == ("conductor@example.com" to "bus1234"))
    }
}
