/*
 * Packages a loadList call as a reusable no-argument function, capturing the coroutine scope,
 * repository, scope string and the loading, error and items states when it is constructed.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LoadListAction(
  private val scope: CoroutineScope,
  private val repository: MesRepository,
  private val currentScope: String,
  private val loading: MutableState<Boolean>,
  private val errorMessage: MutableState<String?>,
  private val items: MutableState<List<ProductionExceptionSummaryDto>>,
  private val loadJob: MutableState<Job?>,
) : Function0<Unit> {
  /**
   * Every call reuses the same captured values.
   */
  override fun invoke() {
    loadList(scope, repository, currentScope, loading, errorMessage, items, loadJob)
  }
}
