/*
 * Handles the result of the announcement request. A returned announcement whose id differs from
 * seenId is stored in ann, and showAnnDlg is set to true so that composables reading those states
 * show the dialog.
 */
package com.torritia.appnativabus

import android.util.Log
import androidx.compose.runtime.MutableState
import com.torritia.appnativabus.network.Announcement
import com.torritia.appnativabus.network.AnnouncementResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AnnouncementCallback(
    private val seenId: String,
    private val ann: MutableState<Announcement?>,
    private val showAnnDlg: MutableState<Boolean>
) : Callback<AnnouncementResponse> {
    override fun onResponse(call: Call<AnnouncementResponse>, response: Response<AnnouncementResponse>) {
        val data = response.body()?.announcement
        // Nothing changes in three cases: the id equals seenId, the body is null, or the
        // announcement field is missing. A request failure is only logged.
        if (data != null && data.id != seenId) {
            ann.value = data
            showAnnDlg.value = true
        }
    }

    override fun onFailure(call: Call<AnnouncementResponse>, t: Throwable) {
        Log.e("ANN", "Error cargando anuncio: ${t.message}")
    }
}
