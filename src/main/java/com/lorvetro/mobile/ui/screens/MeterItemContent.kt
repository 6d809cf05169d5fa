/*
 * Draws one row of a lazy list from a list of EnergyMeterDto. It takes the item at the given index
 * and wraps it in a full-width card with a one-dp border and 14 dp corners.
 * OperationsHubMeterCardContent draws the body.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetro.mobile.data.model.EnergyMeterDto
import com.lorvetro.mobile.ui.theme.MesColors

class MeterItemContent(private val items: List<Any?>) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // A null element, or an element of another type, makes this cast throw and stops the row from
    // being drawn.
    val dto: EnergyMeterDto = (items[index] as EnergyMeterDto)
    // The colours, border and shape match the other hub cards; each call creates them again.
    val hubCardColors: CardColors = CardDefaults.cardColors(containerColor = MesColors.surface)
    val hubCardBorder: BorderStroke = BorderStroke(1.dp, MesColors.border)
    val hubCardShape: RoundedCornerShape = RoundedCornerShape(14.dp)
    Card(
      modifier = Modifier.fillMaxWidth(),
      shape = hubCardShape,
      colors = hubCardColors,
      border = hubCardBorder,
      content = {
        OperationsHubMeterCardContent(dto).run { Content() }
      },
    )
  }
}
