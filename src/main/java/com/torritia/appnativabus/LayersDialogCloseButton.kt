/*
 * Button that closes the layers dialog by setting the shared visibility state, owned by the
 * caller, to false.
 */
package com.torritia.appnativabus

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LayersDialogCloseButton(showDialog: MutableState<Boolean>) {
    TextButton(onClick = { showDialog.value = false }) {
        Text("Cerrar")
    }
}
