/*
 * Reloads the credit top-up screen's data into Compose state holders: it refreshes the session,
 * then fetches the package catalog and ledger with the session token, keeps a valid package
 * selection, and records any error. It clears the loading flag and then the refreshing flag.
 */
package com.nb.hicici

import androidx.compose.runtime.MutableState

import com.nb.hicici.net.ApiClient
import com.nb.hicici.net.CreditEntry
import com.nb.hicici.net.CreditPackage
import com.nb.hicici.net.Session

private suspend fun refreshTopUp(
    session: Session,
    packages: MutableState<List<CreditPackage>>,
    rate: MutableState<String?>,
    ledger: MutableState<List<CreditEntry>?>,
    selected: MutableState<String?>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    reloadTopUp(session, packages, rate, ledger, selected, errorMessage, loading)
    // This function only clears the refreshing flag; it never sets it true.
    setTopUpRefreshing(refreshing, false)
}

/** Loads the packages, rate and ledger; the second package is preselected unless the current choice is still offered. */
private suspend fun reloadTopUp(
    session: Session,
    packages: MutableState<List<CreditPackage>>,
    rate: MutableState<String?>,
    ledger: MutableState<List<CreditEntry>?>,
    selected: MutableState<String?>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    session.refresh()
    // With no token after refresh, only loading is cleared; the packages, ledger and error stay as
    // they were.
    val token = session.token ?: run { loading.value = false; return }
    try {
        val catalog = ApiClient.creditPackages(token)
        packages.value = catalog.packages
        rate.value = catalog.rate
        // If the ledger call throws, the new packages and rate are already stored while the ledger
        // and selection keep their old values.
        ledger.value = ApiClient.ledger(token)
        if (selected.value == null || catalog.packages.none { it.id == selected.value }) {
            // For example, packages [a, b, c] give "b", a single package [a] gives "a", and an
            // empty list gives null.
            selected.value = catalog.packages.getOrNull(1)?.id ?: catalog.packages.firstOrNull()?.id
        }
        errorMessage.value = null
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "读取失败"
    }
    // This runs after success and after a caught failure alike.
    loading.value = false
}

private fun setTopUpRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
