/*
 * Builds the body of the map layers dialog: one radio row per map type, followed by a traffic
 * checkbox. Each choice writes to the Compose state that drives the checked marks and also to the
 * activity's map. Picking a map type closes the dialog, while toggling traffic leaves it open.
 */
package com.torritia.appnativabus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LayersDialogOptions(
    types: List<Pair<String, Int>>,
    activity: MapActivity,
    mapType: MutableState<Int>,
    showDialog: MutableState<Boolean>,
    trafficEnabled: MutableState<Boolean>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each pair holds a display label and the type value assigned to gMap.mapType; a row's
        // radio shows as selected when that value equals mapType.value.
        types.forEach { (label, type) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        mapType.value = type
                        // When gMap is null, the safe call skips the map update but the state
                        // still changes, so the radio selection moves without the map changing.
                        activity.gMap?.mapType = type
                        showDialog.value = false
                    }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The radio button repeats the row's click action, because a tap landing on the
                // button is handled by the button's own onClick.
                RadioButton(
                    selected = (mapType.value == type),
                    onClick = {
                        mapType.value = type
                        activity.gMap?.mapType = type
                        showDialog.value = false
                    }
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(label)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The flag is flipped first and the new value then applied, so a false flag
                    // becomes true and turns traffic on.
                    trafficEnabled.value = !trafficEnabled.value
                    activity.gMap?.isTrafficEnabled = trafficEnabled.value
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox applies its reported new value directly instead of flipping, so both
            // paths leave the state and the map matching.
            Checkbox(
                checked = trafficEnabled.value,
                onCheckedChange = {
                    trafficEnabled.value = it
                    activity.gMap?.isTrafficEnabled = it
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("Mostrar tráfico")
        }
    }
}
