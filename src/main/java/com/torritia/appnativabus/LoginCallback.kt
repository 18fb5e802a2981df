/*
 * Turns the login response into app state. On success it saves the credentials, stores the user's
 * id, name and ad flag in the "auth" preferences, and then calls onLoginSuccess. Otherwise it
 * picks exactly one outcome: the payment dialog, the blocked dialog, or an error text in
 * serverError. A request that never got a response shows the failure message prefixed with "Error
 * de conexión".
 */
package com.torritia.appnativabus

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torritia.appnativabus.network.LoginResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LoginCallback(
    private val context: Context,
    private val onLoginSuccess: () -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val showPaymentDlg: MutableState<Boolean>,
    private val showBlockedDlg: MutableState<Boolean>,
    private val serverError: MutableState<String?>
) : Callback<LoginResponse> {
    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
        val body = response.body()
        // Retrofit returns a null body for non-2xx responses. The two exact-message checks
        // therefore only match a 2xx reply whose success is not true, and a 401 falls through to
        // the last branch.
        if (response.isSuccessful && body?.success == true) {
            CredentialManager.saveCredentials(
                context,
                email.value,
                password.value
            )
            context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                .edit()
                .putInt("user_id", body.user!!.id)
                .putString("username", body.user.username)
                .putBoolean("disable_ads", body.user.disable_ads == 1)
                .apply()
            onLoginSuccess()
        } else if (body?.message == "El usuario no ha pagado la cuota.") {
            showPaymentDlg.value = true
        } else if (body?.message == "Usuario bloqueado") {
            showBlockedDlg.value = true
        } else {
            // A blank server message counts as none. For example, a 500 with no body shows the
            // generic retry text, while a 401 shows the wrong-credentials text.
            serverError.value = body?.message?.takeIf { it.isNotBlank() } ?: run {
                if (response.code() == 401) "Usuario o contraseña incorrectos"
                else "No se pudo iniciar sesión. Inténtalo de nuevo."
            }
        }
    }

    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
        serverError.value = "Error de conexión: ${t.message}"
    }
}
