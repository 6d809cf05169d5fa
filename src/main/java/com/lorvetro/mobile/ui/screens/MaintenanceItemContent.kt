/*
 * Draws one row of a lazy list from a list of EquipmentMaintenanceDto. It reads the element at the
 * given index and places it in a full-width card with a thin border and 14 dp rounded corners.
 * MaintenanceCardContent draws the card's body.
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

import com.lorvetro.mobile.data.model.EquipmentMaintenanceDto
import com.lorvetro.mobile.ui.theme.MesColors

class MaintenanceItemContent(private val items: List<Any?>) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The cast throws if this position holds null or any other type, so each row's list must hold
    // only EquipmentMaintenanceDto.
    val dto: EquipmentMaintenanceDto = (items[index] as EquipmentMaintenanceDto)
    // The styling matches the incident and energy cards, and each call builds it again.
    val hubCardColors: CardColors = CardDefaults.cardColors(containerColor = MesColors.surface)
    val hubCardBorder: BorderStroke = BorderStroke(1.dp, MesColors.border)
    val hubCardShape: RoundedCornerShape = RoundedCornerShape(14.dp)
    Card(
      modifier = Modifier.fillMaxWidth(),
      shape = hubCardShape,
      colors = hubCardColors,
      border = hubCardBorder,
      content = {
        MaintenanceCardContent(dto)
      },
    )
  }
}
