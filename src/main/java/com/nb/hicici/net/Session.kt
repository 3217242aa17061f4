/*
 * A view model that holds the signed-in user as Compose state, backed by an access token kept in
 * private shared preferences. When it is created it restores the user from a saved token and then
 * clears isRestoring. Sign-in, sign-up, sign-out and account deletion go through ApiClient and
 * keep the stored token and user in step.
 */
package com.nb.hicici.net

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONException

class Session(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("hicici", Context.MODE_PRIVATE)
    var user by mutableStateOf<User?>(null)
        private set
    /**
     * Starts true and becomes false once the restore attempt ends, whether or not a token was
     * saved.
     */
    var isRestoring by mutableStateOf(true)
        private set

    val isSignedIn: Boolean get() = user != null
    /**
     * Read from preferences on each access, so it reflects signIn and signOut writes at once.
     */
    val token: String? get() = prefs.getString(KEY_TOKEN, null)

    init {
        viewModelScope.launch {
            val saved = prefs.getString(KEY_TOKEN, null)
            if (saved == null) {
                isRestoring = false
                return@launch
            }
            // A failure other than a network error is treated as an invalid token. The saved token
            // is then removed, so the user must sign in again; when offline it stays for the next start.
            val restored = runCatching { ApiClient.me(saved) }
            user = restored.getOrNull()
            if (user == null && restored.exceptionOrNull() !is IOException) prefs.edit().remove(KEY_TOKEN).apply()
            isRestoring = false
        }
    }

    /** 从服务器刷新最新用户信息（拿实时余额）。 */
    suspend fun refresh() {
        val t = token ?: return
        // Does nothing without a token; a failed request is swallowed and the current user is
        // kept.
        runCatching { ApiClient.me(t) }.getOrNull()?.let { user = it }
    }

    @Throws(JSONException::class)
    suspend fun signIn(account: String, password: String) {
        val (t, u) = ApiClient.login(account, password)
        // The token is stored before user is set, so token is already readable once isSignedIn
        // turns true.
        prefs.edit().putString(KEY_TOKEN, t).apply()
        user = u
    }

    @Throws(JSONException::class)
    suspend fun signUp(account: String, password: String, nickname: String) {
        ApiClient.register(account, password, nickname)
        // If register throws, no sign-in is attempted; the token comes only from the following
        // login.
        signIn(account, password)
    }

    fun signOut() {
        prefs.edit().remove(KEY_TOKEN).apply()
        user = null
    }

    /** 注销账号，成功后清登录态。 */
    @Throws(JSONException::class)
    suspend fun deleteAccount() {
        val t = token ?: return
        ApiClient.deleteAccount(t)
        // Reached only when deletion returns without throwing, so a failed request keeps the
        // session.
        signOut()
    }

    private companion object {
        const val KEY_TOKEN = "access_token"
    }
}
