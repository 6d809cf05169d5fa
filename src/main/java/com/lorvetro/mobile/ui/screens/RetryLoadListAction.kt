/*
 * Captures the coroutine scope, repository, scope string and the three state holders, so a repeat
 * of loadList can be handed over as a plain no-argument function.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class RetryLoadListAction(
  private val scope: CoroutineScope,
  private val repository: MesRepository,
  private val currentScope: String,
  private val loading: MutableState<Boolean>,
  private val errorMessage: MutableState<String?>,
  private val items: MutableState<List<ProductionExceptionSummaryDto>>,
  private val loadJob: MutableState<Job?>,
) : Function0<Unit> {
  /**
   * Forwards the captured values unchanged on each call.
   */
  override fun invoke() {
    loadList(scope, repository, currentScope, loading, errorMessage, items, loadJob)
  }
}
