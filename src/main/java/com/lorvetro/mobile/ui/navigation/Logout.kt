/*
 * Suspends until the repository's logout call returns, so it must be called from a coroutine.
 */
package com.lorvetro.mobile.ui.navigation

import com.lorvetro.mobile.data.repository.MesRepository

private suspend fun logout(repository: MesRepository) {
    repository.logout()
}
