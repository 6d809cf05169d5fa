/*
 * Makes one exception the active one when invoked, writing into shared state that the caller owns.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto

internal class SelectExceptionAction(
  private val exc: ProductionExceptionSummaryDto,
  private val activeException: MutableState<ProductionExceptionSummaryDto?>,
  private val resolutionText: MutableState<String>,
) : Function0<Unit> {
  override fun invoke() {
    activeException.value = exc
    // Clearing the text here means no input from an earlier selection remains.
    resolutionText.value = ""
  }
}
