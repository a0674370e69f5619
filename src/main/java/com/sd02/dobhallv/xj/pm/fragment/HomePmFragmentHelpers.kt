package com.sd02.dobhallv.xj.pm.fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** The sports the page lists (the PM sport ids): football, basketball, baseball, tennis, snooker, volleyball. */
fun createFieldIdList(): List<String> = listOf("1", "2", "3", "5", "7", "9")

/**
 * Once the caller's address is known ([ipInfo]) the page logs in to the PM platform. While the platform's
 * category is unknown, loginPm() only asks for it; the login follows when the games-info reply has set it
 * (within 10 s), as onResume, the other caller, may have run already.
 */
suspend fun HomePmFragment.initObserveCoroutine(ipInfo: String) {
    if (getCategoryId() == -1) {
        withContext(Dispatchers.Main) { loginPm() }
        withTimeoutOrNull(10_000) {
            while (getCategoryId() == -1) delay(100)
        } ?: return
    }
    withContext(Dispatchers.Main) { loginPm() }
}
