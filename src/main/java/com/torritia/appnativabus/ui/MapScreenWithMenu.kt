/*
 * Builds the map screen from the side drawer, the map with its floating panel, and the layers
 * dialog, and keeps the screen's own UI state in remembered holders. The same mapType and
 * trafficEnabled objects go to MapActivityContent, SlidingFabPanel and LayersDialogOptions, so a
 * choice made in the dialog is seen by the map and the panel without any callback. The drawer's
 * layers button sets the dialog flag, and the dialog clears it again when closed.
 */
package com.torritia.appnativabus.ui

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.torritia.appnativabus.LayersDialogCloseButton
import com.torritia.appnativabus.LayersDialogOptions
import com.torritia.appnativabus.MapActivity
import com.torritia.appnativabus.MapActivityContent
import com.torritia.appnativabus.MapWithSideDrawer
import com.torritia.appnativabus.SlidingFabPanel
import com.torritia.appnativabus.TacografoRenovacionActivity
import com.torritia.appnativabus.network.MarkerData

/**
 * The map screen: the map with its buttons (MapActivityContent, SlidingFabPanel) inside the side
 * drawer, whose layers button opens the map type and traffic dialog. The map reads the markers,
 * loading state and route state from the activity itself.
 */
@Composable
fun MapScreenWithMenu(
    activity: MapActivity,
    onMapReadyCallback: OnMapReadyCallback,
    mapViewBundle: Bundle?,
    onMapViewCreated: (MapView) -> Unit,
    markers: List<MarkerData>,
    isLoading: Boolean,
    loadError: String?,
    onRetry: () -> Unit,
    enNavegacion: Boolean,
    llegadaTextoState: MutableState<String?>,
    allTypes: List<String>,
    visibleTypes: Set<String>,
    setVisibleTypes: (Set<String>) -> Unit,
    tipoLabels: Map<String, String>,
    onDetenerNavegacion: () -> Unit
) {
    // remember keeps these values across recompositions but not across a recreated activity, so
    // after one the map type returns to normal, traffic turns back on and the drawer is closed.
    var drawerOpen by remember { mutableStateOf(false) }
    val mapType = remember { mutableStateOf(GoogleMap.MAP_TYPE_NORMAL) }
    // Starts as true, so the traffic checkbox shows as checked the first time the dialog opens.
    val trafficEnabled = remember { mutableStateOf(true) }
    // Set only by the drawer's layers button. It is cleared by dismissing the dialog, by its close
    // button and by picking a map type.
    val showLayersDialog = remember { mutableStateOf(false) }
    // Rebuilt on each recomposition. The order of the pairs is the order of the radio rows, and
    // each label pairs with the GoogleMap constant that is written to both mapType and the map.
    val mapTypes = listOf(
        "Normal" to GoogleMap.MAP_TYPE_NORMAL,
        "Satélite" to GoogleMap.MAP_TYPE_SATELLITE,
        "Híbrido" to GoogleMap.MAP_TYPE_HYBRID,
        "Terreno" to GoogleMap.MAP_TYPE_TERRAIN
    )

    // drawerOpen is a delegated var, so the drawer gets a plain Boolean and reports each change
    // back through onToggle.
    MapWithSideDrawer(
        drawerOpen = drawerOpen,
        onToggle = { drawerOpen = it },
        drawerContent = {
            IconButton(
                onClick = { showLayersDialog.value = true },
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFF5722))
            ) {
                // The content description is the label that accessibility services read for this
                // icon-only button.
                Icon(Icons.Filled.Layers, contentDescription = "Capas del mapa", tint = Color.White)
            }
        },
        mapContent = {
            MapActivityContent(activity, activity, mapViewBundle, mapType, trafficEnabled).Content()
            SlidingFabPanel(
                fused = activity.fused,
                mapType = mapType,
                onFilterClick = { activity.showFilterDialog() },
                onOffersClick = { activity.startActivity(Intent(activity, TacografoRenovacionActivity::class.java)) },
                onAviso = { activity.showAvisoDialog(it) },
                onMyLocation = { activity.gMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 16f)) }
            )
        }
    )

    // The dialog is composed only while the flag is true, so clearing the flag from any of the
    // handlers removes it on the next recomposition.
    if (showLayersDialog.value) {
        AlertDialog(
            onDismissRequest = { showLayersDialog.value = false },
            confirmButton = { LayersDialogCloseButton(showLayersDialog) },
            title = { Text("Capas del mapa") },
            text = { LayersDialogOptions(mapTypes, activity, mapType, showLayersDialog, trafficEnabled) }
        )
    }
}
