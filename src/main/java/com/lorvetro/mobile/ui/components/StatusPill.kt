/*
 * Small rounded status labels. StatusPill takes its colours from the caller; the approval,
 * dispatch and inspection pills pick them from the backend's status code and show the backend's
 * label, so an unknown code still shows its label, in neutral grey.
 */
package com.lorvetro.mobile.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.ui.theme.MesColors

@Composable
fun StatusPill(text: String, color: Color, background: Color) {
    Surface(shape = RoundedCornerShape(50), color = background) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

// Approval status: pending, approved, rejected; withdrawn and any other code are neutral.
@Composable
fun ApprovalStatusPill(status: String, label: String) {
    when (status) {
        "approved" -> StatusPill(label, MesColors.success, MesColors.successBg)
        "rejected" -> StatusPill(label, MesColors.danger, MesColors.dangerBg)
        "pending" -> StatusPill(label, MesColors.warning, MesColors.warningBg)
        else -> StatusPill(label, MesColors.textSecondary, MesColors.surfaceMuted)
    }
}

// Dispatch (production task) status: assigned, in_progress, paused, completed.
@Composable
fun DispatchStatusPill(status: String, label: String) {
    when (status) {
        "assigned" -> StatusPill(label, MesColors.info, MesColors.infoBg)
        "in_progress" -> StatusPill(label, MesColors.primary, MesColors.primaryContainer)
        "paused" -> StatusPill(label, MesColors.warning, MesColors.warningBg)
        "completed" -> StatusPill(label, MesColors.success, MesColors.successBg)
        else -> StatusPill(label, MesColors.textSecondary, MesColors.surfaceMuted)
    }
}

// Operation inspection status: pending awaits inspection, completed has passed it, and
// not_required (免检) needs none.
@Composable
fun InspectionStatusPill(status: String, label: String) {
    when (status) {
        "pending" -> StatusPill(label, MesColors.warning, MesColors.warningBg)
        "completed" -> StatusPill(label, MesColors.success, MesColors.successBg)
        else -> StatusPill(label, MesColors.textSecondary, MesColors.surfaceMuted)
    }
}
