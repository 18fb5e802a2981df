/*
 * Draws the confirm button of the announcement dialog, labelled with cta_text or "Entendido". A
 * click stores the announcement id under last_announcement_id in the "auth" preferences. It then
 * opens cta_url in another app when one is set, and hides the dialog through showAnnDlg. ann must
 * hold an announcement whenever Content is composed or clicked.
 */
package com.torritia.appnativabus

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torritia.appnativabus.network.Announcement

internal class AnnouncementConfirmButton(
    private val context: Context,
    private val ann: MutableState<Announcement?>,
    private val showAnnDlg: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // The lambda is remembered per context but reads ann.value at click time, so it acts on
        // the current announcement.
        val onClick = remember(context) {
            {
                context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                    .putString("last_announcement_id", ann.value!!.id)
                    .apply()
                ann.value!!.cta_url?.let { url ->
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {}
                }
                showAnnDlg.value = false
            }
        }
        Button(onClick = onClick) {
            Text(ann.value!!.cta_text ?: "Entendido")
        }
    }
}
