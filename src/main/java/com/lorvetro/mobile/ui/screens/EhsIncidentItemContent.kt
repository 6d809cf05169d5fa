/*
 * Draws one row of a lazy list from a list of EhsIncidentDto. It takes the item at the given index
 * and shows it inside a full-width card with a one-dp border and 14 dp corners.
 * EhsIncidentCardContent draws the card's body.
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

import com.lorvetro.mobile.data.model.EhsIncidentDto
import com.lorvetro.mobile.ui.theme.MesColors

class EhsIncidentItemContent(private val items: List<Any?>) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The cast throws if the element at this index is null or not an EhsIncidentDto, so the list
    // passed in must hold only that type.
    val dto: EhsIncidentDto = (items[index] as EhsIncidentDto)
    // Every hub card in this package uses the same surface colour, border and shape, and each call
    // builds them again.
    val hubCardColors: CardColors = CardDefaults.cardColors(containerColor = MesColors.surface)
    val hubCardBorder: BorderStroke = BorderStroke(1.dp, MesColors.border)
    val hubCardShape: RoundedCornerShape = RoundedCornerShape(14.dp)
    Card(
      modifier = Modifier.fillMaxWidth(),
      shape = hubCardShape,
      colors = hubCardColors,
      border = hubCardBorder,
      content = {
        EhsIncidentCardContent(dto)
      },
    )
  }
}
