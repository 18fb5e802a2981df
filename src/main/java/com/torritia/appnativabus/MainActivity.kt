/*
 * Shows a login form and, once a login succeeds, replaces itself with MapActivity. LoginScreen
 * keeps all of its UI state in remembered MutableState holders. It reads the "auth" shared
 * preferences to decide on ads, the account warning and the last announcement seen. Two
 * LaunchedEffects run when it appears: one holds back the login button for five seconds if ads are
 * on, and the other enqueues an announcement request. Login and announcement results come back
 * through LoginCallback and AnnouncementCallback, which receive the state holders and change them
 * to raise the error text and the dialogs drawn after the main Box.
 */
package com.torritia.appnativabus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.torritia.appnativabus.network.Announcement
import com.torritia.appnativabus.network.ApiClient
import com.torritia.appnativabus.ui.theme.AppnativabusTheme
import kotlinx.coroutines.delay

/**
 * Entry activity; its only job is to host LoginScreen inside the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppnativabusTheme {
                // Calling finish() after starting MapActivity removes the login screen from the
                // back stack, so pressing Back on the map does not return here.
                LoginScreen(onLoginSuccess = {
                    startActivity(Intent(this, MapActivity::class.java))
                    finish()
                })
            }
        }
    }
}

/**
 * Wraps a classic AdView for Compose. The factory runs once each time this enters composition, so
 * the ad is built and loaded a single time. With no update block, a later change of adUnitId does
 * not reach the existing view.
 */
@Composable
fun BannerAdView(adUnitId: String, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context ->
            AdView(context).apply {
                // The ad size and unit id are both set before loadAd, because the Mobile Ads SDK
                // needs them at load time.
                setAdSize(AdSize.BANNER)
                this.adUnitId = adUnitId
                loadAd(AdRequest.Builder().build())
            }
        },
        modifier = modifier
    )
}


@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    // The Context is reused below for shared preferences, for starting intents and by the
    // callbacks.
    val context = LocalContext.current
    val hideBackground = remember { mutableStateOf(false) }

    // Cargar credenciales guardadas si existen
    val savedCredentials = CredentialManager.getCredentials(context)
    // getCredentials runs on every recomposition, but remember keeps only its first result; first
    // fills the email and second the password, and "" is used when nothing is saved.
    val email = remember { mutableStateOf(savedCredentials?.first ?: "") }
    val password = remember { mutableStateOf(savedCredentials?.second ?: "") }
    // The error flags are set by the LOGIN click and cleared as soon as the matching field is
    // edited.
    val emailError = remember { mutableStateOf(false) }
    val passwordError = remember { mutableStateOf(false) }
    // A null value hides the message; a non-null value is shown as red text under the button.
    val loginError = remember { mutableStateOf<String?>(null) }
    // Passed to LoginCallback as showPaymentDlg, and it opens the "account not found" dialog.
    val showLoginError = remember { mutableStateOf(false) }
    val showAnnouncementDialog = remember { mutableStateOf(false) }
    val announcementText = remember { mutableStateOf<Announcement?>(null) }
    // A plain Boolean read once and remembered, not state, so a change to disable_ads shows up
    // only when the screen is composed again.
    val showAds = remember {
        !context.getSharedPreferences("auth", Context.MODE_PRIVATE)
            .getBoolean("disable_ads", false)
    }
    val isLoginReady = remember { mutableStateOf(false) }

    // Keyed on showAds. With ads on, the button stays in its loading form for 5000 ms, which gives
    // the banner time to load; with ads off, the button is ready on the first run.
    LaunchedEffect(showAds) {
        if (showAds) {
            delay(5000)
        }
        isLoginReady.value = true
    }

    // The Unit key makes this run once per entry into composition, so recompositions do not fetch
    // again.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
        val lastShown = prefs.getString("last_announcement_id", null)

        // Sends the app version code and the platform name; a missing last id becomes "" before it
        // reaches AnnouncementCallback, which is given the holders for the announcement and its
        // dialog flag.
        ApiClient.apiService.getAnnouncement(BuildConfig.VERSION_CODE, "android")
            .enqueue(AnnouncementCallback(lastShown ?: "", announcementText, showAnnouncementDialog))
    }

    // Read on every recomposition, but only the first value matters because showAccountWarning is
    // remembered; the same prefs object is written by the warning dialog.
    val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    val alreadyShownWarning = prefs.getBoolean("account_warning_shown", false)
    // Shown on every start until the user presses Entendido, which stores account_warning_shown.
    val showAccountWarning = remember { mutableStateOf(!alreadyShownWarning) }
    val showBlockedDialog = remember { mutableStateOf(false) }
    val passwordVisible = remember { mutableStateOf(false) }

    // The form lives in this Box, and the dialogs are composed after it so they sit on top.
    Box(modifier = Modifier.fillMaxSize()) {
        if (!hideBackground.value) {
            Image(
                painter = painterResource(id = R.drawable.fondo_login),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Pushes the centered column a little lower than the true center.
                Spacer(modifier = Modifier.height(74.dp))
                OutlinedTextField(
                    value = email.value,
                    onValueChange = {
                        email.value = it
                        emailError.value = false
                    },
                    label = { Text("Correo") },
                    modifier = Modifier.fillMaxWidth(),
                    isError = emailError.value,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    colors = defaultFieldColors(emailError.value)
                )
                // The message is added under the field only while its flag is set, so the layout
                // moves down when it appears.
                if (emailError.value) {
                    ErrorText("Debes indicar un correo.")
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The eye icon only switches the visual transformation; the stored value stays the
                // same.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = {
                        password.value = it
                        passwordError.value = false
                    },
                    label = { Text("Contrase帽a") },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        val icon = if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility
                        val description = if (passwordVisible.value) "Ocultar contraseña" else "Mostrar contraseña"
                        IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                            // White, to match the white text colors from defaultFieldColors.
                            Icon(imageVector = icon, contentDescription = description, tint = Color.White)
                        }
                    },
                    isError = passwordError.value,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    colors = defaultFieldColors(passwordError.value)
                )
                if (passwordError.value) {
                    ErrorText("Debes indicar tu contraseña.")
                }
                Spacer(modifier = Modifier.height(24.dp))
                // While isLoginReady is false, an inert button with a spinner takes the place of
                // LOGIN, so no request can be sent.
                if (!isLoginReady.value) {
                    OutlinedButton(
                        onClick = { },
                        modifier = Modifier.fillMaxWidth().height(48.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Cargando anuncio...")
                    }
                } else {
                    // isBlank also treats whitespace-only input as empty. Each flag is set on its
                    // own: email "a@b" with an empty password sets only passwordError. Values that
                    // pass are sent as typed, without trimming.
                    Button(
                        onClick = {
                            if (email.value.isBlank() || password.value.isBlank()) {
                                emailError.value = email.value.isBlank()
                                passwordError.value = password.value.isBlank()
                            } else {
                                // LoginCallback gets the state holders and onLoginSuccess, so it
                                // can fill in the fields, show the server message or open the
                                // dialogs.
                                ApiClient.apiService.loginUser(email.value, password.value)
                                    .enqueue(LoginCallback(
                                        context = context,
                                        email = email,
                                        password = password,
                                        serverError = loginError,
                                        showPaymentDlg = showLoginError,
                                        onLoginSuccess = onLoginSuccess,
                                        showBlockedDlg = showBlockedDialog,
                                    ))
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp)
                    ) {
                        Text("LOGIN")
                    }
                }
                // The small spacer exists only when there is a message, so the gap disappears with
                // it.
                loginError.value?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    ErrorText(it)
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "¿No tienes cuenta? Regístrate",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .clickable {
                            // ACTION_VIEW gives the URL to whichever app handles web links,
                            // usually a browser.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/register.php")))
                        }
                        .padding(8.dp)
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Opens support chat from the Soporte button defined below.
                WhatsAppButton()
                Spacer(modifier = Modifier.height(8.dp))

                // Reads the same flag as showAds, once per entry into composition, so ads never
                // show while disable_ads is true.
                val disableAds = remember {
                    context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                        .getBoolean("disable_ads", false)
                }

                if (!disableAds) {
                    // The 50 dp height matches the standard 320x50 BANNER size set in
                    // BannerAdView.
                    BannerAdView(
                        adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                        modifier = Modifier.fillMaxWidth().height(50.dp)
                    )
                }

            }
        }
    }

    // Its buttons only open web pages and leave the flag set; the dialog closes through
    // onDismissRequest, by tapping outside or pressing Back.
    if (showLoginError.value) {
        AlertDialog(
            onDismissRequest = { showLoginError.value = false },
            confirmButton = {
                Button(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/register.php")))
                }) {
                    Text("REGISTRARME")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example")))
                }) {
                    Text("VOLVER A LA WEB")
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = "Error",
                    tint = Color(0xFFFFCDD2)
                )
            },
            title = {
                Text(text = "Cuenta no encontrada")
            },
            text = {
                Text("No existe ninguna cuenta asociada al email y contrase帽a introducidos. Si previamente no realiz贸 su registro web, realice pulsando en 'REGISTRARME' o acceda desde la web portal.example")
            }
        )
    }

    // Tapping outside closes it only until the next launch. Only the Entendido button saves
    // account_warning_shown, so the dialog stops coming back after that press.
    if (showAccountWarning.value) {
        AlertDialog(
            onDismissRequest = { showAccountWarning.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showAccountWarning.value = false
                    prefs.edit().putBoolean("account_warning_shown", true).apply()
                }) {
                    Text("Entendido")
                }
            },
            title = { Text(" Aviso importante") },
            text = { Text("No obstante, deber谩 registrarse desde un ordenador utilizando portal.example para realizar cualquier modificaci贸n de datos personales, contrase帽a, etc.") }
        )
    }


    // The empty onDismissRequest means only the Entendido button can close this dialog.
    if (showBlockedDialog.value) {
        AlertDialog(
            onDismissRequest = { /* No permitir cerrar */ },
            confirmButton = {
                TextButton(onClick = {
                    showBlockedDialog.value = false
                }) {
                    Text("Entendido")
                }
            },
            icon = {
                Icon(Icons.Filled.Warning, contentDescription = "Bloqueado", tint = Color(0xFFFFCDD2))
            },
            title = { Text("锟斤拷kEstaras bloqueado!") },
            text = {
                Text("El uso de anuncios y Google Play Services requiere conexi贸n a Internet. Para garantizar su correcto funcionamiento, por favor activa tu conexi贸n de red y vuelve a abrir la aplicaci贸n.")
            }
        )
    }

    // Both checks are needed: the !! reads of announcementText below depend on the null check
    // here.
    if (showAnnouncementDialog.value && announcementText.value != null) {
        // Closes only through its buttons. Entendido stores the announcement id under
        // last_announcement_id, and the next launch passes that to AnnouncementCallback as
        // lastShown.
        AlertDialog(
            onDismissRequest = { /* no permitir cerrar tocando fuera */ },
            confirmButton = {
                AnnouncementConfirmButton(
                    context = context,
                    ann = announcementText,
                    showAnnDlg = showAnnouncementDialog
                ).Content()
            },
            dismissButton = {
                TextButton(onClick = {
                    val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                    prefs.edit().putString("last_announcement_id", announcementText.value!!.id).apply()
                    showAnnouncementDialog.value = false
                }) {
                    Text("Entendido")
                }
            },
            title = { Text(text = "${announcementText.value!!.title}") },
            text = { Text(text = "${announcementText.value!!.body}") }
        )
    }


}


/**
 * Opens the support chat link with ACTION_VIEW, the same way the web links above are opened.
 */
@Composable
fun WhatsAppButton() {
    val context = LocalContext.current

    Button(
        onClick = {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/34600000000"))
            context.startActivity(intent)
        },
        modifier = Modifier.padding(16.dp)
    ) {
        Text("Soporte")
    }
}

// Colores de los campos del formulario; borde y etiqueta en rojo si hay error
@Composable
private fun defaultFieldColors(isError: Boolean): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        cursorColor = Color.White,
        focusedBorderColor = if (isError) Color(0xFFB00020) else Color.White,
        unfocusedBorderColor = if (isError) Color(0xFFB00020) else Color.LightGray,
        focusedLabelColor = if (isError) Color(0xFFB00020) else Color.White,
        unfocusedLabelColor = Color.White
    )

/**
 * Uses the same red as an error border and indents 16 dp so the message lines up with the field
 * text.
 */
@Composable
private fun ErrorText(text: String) {
    Text(text, color = Color(0xFFB00020), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 16.dp, top = 4.dp))
}
