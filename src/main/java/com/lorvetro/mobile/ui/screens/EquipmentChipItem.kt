/*
 * Draws a selectable chip for the equipment at index in a lazy list. Tapping it stores that
 * equipment's id as the selection and closes the equipment dialog.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvetro.mobile.data.model.EquipmentSummaryDto

@Composable
internal fun LazyItemScope.EquipmentChipItem(
    items: List<EquipmentSummaryDto>,
    index: Int,
    selectedEquipmentId: MutableState<Long?>,
    showEquipmentDialog: MutableState<Boolean>
) {
    val equipment = items[index]
    // Selection is compared by id, so only the chip matching the stored id is shown as selected.
    val isSelected = selectedEquipmentId.value == equipment.id
    // Remembering the lambda keyed on its inputs keeps the same click handler across
    // recompositions until one of them changes.
    val onClick = remember(selectedEquipmentId, equipment, showEquipmentDialog) {
        {
            selectedEquipmentId.value = equipment.id
            showEquipmentDialog.value = false
        }
    }
    FilterChip(
        selected = isSelected,
        onClick = onClick,
        label = { Text("${equipment.code} ${equipment.name}") }
    )
}
