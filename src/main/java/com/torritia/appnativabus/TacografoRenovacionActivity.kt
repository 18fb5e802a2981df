/*
 * Shows a full-screen page about renewing a tachograph card, with two buttons at the bottom.
 * onCreate sets the Compose content once. The app theme wraps a Surface that fills the screen, and
 * the Surface hosts BackgroundContent. BackgroundContent puts a cropped picture under
 * ContentOverlay in a Box, so the text and buttons draw on top of the image. ContentOverlay keeps
 * no state of its own: one button hands a web link to another app and the other closes this
 * activity.
 */
package com.torritia.appnativabus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.torritia.appnativabus.ui.theme.AppnativabusTheme

class TacografoRenovacionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppnativabusTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // The Surface's background colour only shows where the image drawn inside does
                    // not cover it.
                    BackgroundContent()
                }
            }
        }
    }

    @Composable
    fun BackgroundContent() {
        Box(modifier = Modifier.fillMaxSize()) {
            // Crop scales the image to cover the whole Box, keeping its aspect ratio and cutting
            // off any edges that overflow. It is drawn first, so it stays behind the overlay.
            Image(
                painter = painterResource(id = R.drawable.tacografo),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Box children later in the block are drawn above earlier ones, so this overlay must
            // come after the Image.
            ContentOverlay()
        }
    }

    @Composable
    private fun ContentOverlay() {
        // The context is read during composition because the click lambdas below run outside
        // composition, where LocalContext cannot be read.
        val context = LocalContext.current
        // Children are 16dp apart. The weighted Spacer takes all leftover height, which pushes
        // both buttons to the bottom of the padded screen.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // ---------- Título ----------
            Text("🔄 Renovación Tarjeta Tacógrafo",
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall)

            // ---------- Texto breve ----------
            Text(
                text = """
Somos la opción más económica: El precio varia segun comunidad autonoma.

Incluye:
• Gestión completa ante el organismo oficial.  
• El trámite tarda más de 20 días → pide la renovación al menos 1 mes antes del vencimiento.

¿Cómo solicitarla?
Rellena el formulario web y adjunta la documentación. Pulsa el botón “Solicitar Renovación”.
""".trimIndent(),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium
            )

            // ---------- Botones ----------
            Spacer(modifier = Modifier.weight(1f))
            // Starts an ACTION_VIEW intent, so whichever installed app handles web links opens the
            // renewal form, and this activity stays on the back stack.
            Button(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://empresa.example/renovacion_tacografo.php"))
                    )
                },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) { Text("Solicitar Renovación") }

            // Finishing the activity returns to the previous screen on the back stack. If the
            // context is not a ComponentActivity, tapping this button does nothing.
            Button(
                onClick = {
                    // safe cast to ComponentActivity before finishing
                    (context as? ComponentActivity)?.finish()
                },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp)
            ) { Text("Volver") }
        }
    }
}
