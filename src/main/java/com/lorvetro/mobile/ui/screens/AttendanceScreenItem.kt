/*
 * Adds one full-width card per attendance record to a lazy list. Each card's outline is chosen
 * from the record's exception and missing-punch flags, and a tap hands that record to the caller.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetro.mobile.data.model.AttendanceRecordDto
import com.lorvetro.mobile.ui.theme.MesColors

/**
 * Extension on LazyListScope, so it is called inside a lazy list builder. Rows follow the list's
 * order, and an empty list adds none.
 */
internal fun LazyListScope.attendanceDayItems(
    items: List<AttendanceRecordDto>,
    onOpenDay: (AttendanceRecordDto) -> Unit
) {
    // No key is passed, so rows are identified by position in the list.
    items(items) { dto ->
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onOpenDay(dto) },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MesColors.surface),
            // Days with an exception or a missing punch get a red outline.
            border = BorderStroke(
                1.dp,
                if (!dto.hasException && !dto.isMissingPunch()) MesColors.border
                else MesColors.danger.copy(alpha = 0.5f)
            )
        ) {
            // The card only frames the row and handles the tap; AttendanceDayContent draws the
            // day's details.
            AttendanceDayContent(dto)
        }
    }
}
