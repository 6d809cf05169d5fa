/*
 * Renders one attendance record as the body of a card. The first row holds the work date, the
 * optional shift name and a coloured status badge. Below it comes a line of clock-in and clock-out
 * times, then a remark line when the record has one. Every value is read from the record given to
 * the constructor each time the content is composed.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetro.mobile.data.model.AttendanceRecordDto
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

private class AttendanceRecordCardContent(private val rec: AttendanceRecordDto) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Title row: date · shift name, with the status badge on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The shift is copied into a local so that the null check covers it. With no shift
                // the title is the date alone; otherwise the shift name is added after " · ".
                val shift = rec.shift
                Text(
                    "${rec.workDate}${if (shift == null) "" else " · ${shift.name}"}",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Badge colours are chosen by priority. A missing punch or an exception always
                // gives the danger pair. Otherwise the status decides: "present" gives the success
                // pair, "leave" the info pair, and any other value, including unknown ones, the
                // muted pair.
                val (fg, bg) = if (rec.isMissingPunch) {
                    MesColors.danger to MesColors.dangerBg
                } else if (rec.hasException) {
                    MesColors.danger to MesColors.dangerBg
                } else {
                    when (rec.status) {
                        "present" -> MesColors.success to MesColors.successBg
                        "leave" -> MesColors.info to MesColors.infoBg
                        else -> MesColors.textSecondary to MesColors.surfaceMuted
                    }
                }
                // A missing punch overrides the status label on the badge.
                StatusPill(
                    text = if (rec.isMissingPunch) "缺卡" else rec.statusLabel,
                    fg = fg,
                    bg = bg,
                )
            }
            // A null clock-in or clock-out time shows the same text the badge uses for a missing
            // punch. The next-day marker goes after the clock-out time only when clockOutIsNextDay
            // is true.
            val s4 = "上班：" + (rec.clockInLocal ?: "缺卡") + "    下班：" + (rec.clockOutLocal ?: "缺卡") + (if (rec.clockOutIsNextDay) "（次日）" else "")
            Text(
                text = s4,
                color = MesColors.textSecondary,
                fontSize = 13.sp,
            )
            // Null, empty and whitespace-only remarks all become null, so the remark line is drawn
            // only when there is visible text.
            val remark = rec.remark.orEmpty().ifBlank { null }
            if (remark != null) {
                Text(
                    text = "说明：" + remark,
                    color = MesColors.primary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
