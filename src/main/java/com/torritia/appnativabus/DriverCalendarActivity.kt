package com.torritia.appnativabus

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import com.torritia.appnativabus.ui.theme.AppnativabusTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallTopAppBar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The driving and rest rules for drivers, white text on a dark background. */
class DriverCalendarActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppnativabusTheme {
                Scaffold(
                    topBar = { TopBar(onBack = { finish() }) },
                    containerColor = Color(0xFF263238)
                ) { padding ->
                    Content(Modifier.padding(padding))
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(onBack: () -> Unit) {
    SmallTopAppBar(
        title = {},
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
        },
        colors = TopAppBarDefaults.smallTopAppBarColors(
            containerColor = Color.Transparent
        )
    )
}
@Composable
fun Content(modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Section(
            title = "1. Reglamento (UE) 165/2014 y actualización 2023",
            text = """
Establece los principios y requisitos técnicos del tacógrafo digital. Obligatorio para:
- Vehículos de mercancías con MMA > 3,5 t.
- Vehículos de personas con > 9 plazas (incluido conductor).

Actualización de 2023: mejora de ciberseguridad y bloqueo remoto en caso de manipulación.
            """.trimIndent()
        )

        Section(
            title = "2. Tiempos de Conducción",
            text = """
• Jornada diaria: máximo 9 h (ampliable a 10 h dos veces/semana).
• Jornada semanal: máximo 56 h.
• En dos semanas: máximo 90 h.
            """.trimIndent()
        )

        Section(
            title = "3. Pausas de conducción",
            text = """
Tras 4 h 30 min continuos, descanso mínimo 45 min.
Opcionalmente dividido en:
  • 1ª pausa: ≥ 15 min antes de 4 h.
  • 2ª pausa: ≥ 30 min antes de 4 h 30 min.
            """.trimIndent()
        )

        Section(
            title = "4. Descansos",
            text = """
• Descanso diario normal: 11 h (reducible a 9 h hasta 3 veces/semana).
• Descanso diario reducido: ≥ 9 h (compensar antes de 3 semanas).
• Descanso semanal normal: ≥ 45 h ininterrumpidas.
• Descanso semanal reducido: ≥ 24 h (compensar antes de 3 semanas).
            """.trimIndent()
        )

        Section(
            title = "5. Tarjeta de Conductor",
            text = """
El conductor debe portar tarjeta válida emitida por la autoridad nacional e insertarla en el tacógrafo durante todo el registro.
            """.trimIndent()
        )

        Section(
            title = "6. Sanciones (vigor 2025)",
            text = """
• Sin pausa tras 4 h 30 min: hasta 750 €.
• Descansos semanales incumplidos: hasta 600 €.
• Sin tarjeta válida: hasta 200 €.
• Manipulación del tacógrafo: hasta 1 500 € y retirada de carnet.
            """.trimIndent()
        )
    }
}

@Composable
private fun Section(title: String, text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0x40FFFFFF)),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        border = null
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                color = Color.White,

                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = text,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
