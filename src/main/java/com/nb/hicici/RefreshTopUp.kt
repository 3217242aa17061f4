package com.nb.hicici

import androidx.compose.runtime.MutableState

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
    // Reset here because reloadTopUp never receives the refreshing flag; runs only after the
    // reload returns.
    setTopUpRefreshing(refreshing, false)
}
