/*
 * Selects the captured exception as active when invoked, writing into state holders that the
 * caller owns.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto

internal class SelectExceptionButtonAction(
  private val exc: ProductionExceptionSummaryDto,
  private val activeException: MutableState<ProductionExceptionSummaryDto?>,
  private val resolutionText: MutableState<String>,
) : Function0<Unit> {
  override fun invoke() {
    activeException.value = exc
    // The resolution text always starts empty after each selection.
    resolutionText.value = ""
  }
}
