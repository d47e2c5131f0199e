/*
 * Submits the entered username and password through onLogin, which returns null for success and
 * any non-null string for failure. The result then sets four pieces of Compose state. This only
 * ever clears loginBusyState and never sets it.
 */
package com.ixtato.player.feature.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Attempts a login; clears the fields on success, surfaces the failure otherwise. */
internal class SubmitSubtitlesLogin(
  private val onLogin: suspend (String, String) -> String?,
  private val loginFailedMsg: String,
  private val usernameState: MutableState<String>,
  private val passwordState: MutableState<String>,
  private val loginBusyState: MutableState<Boolean>,
  private val loginErrorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val err = onLogin(usernameState.value, passwordState.value)
    // The busy flag is cleared whatever the outcome, before the error is set.
    loginBusyState.value = false
    // The text returned by onLogin is not shown: any failure displays the fixed loginFailedMsg,
    // and a success clears an earlier error.
    loginErrorState.value = if (err != null) loginFailedMsg else null
    if (err == null) {
      // The fields are kept after a failure so the user can correct them.
      usernameState.value = ""
      passwordState.value = ""
    }
  }
}
