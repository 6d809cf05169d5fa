/*
 * Draws the two text lines of an energy-meter card from a single EnergyMeterDto, with the heading
 * first and the details beneath.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.EnergyMeterDto
import com.lorvetro.mobile.ui.theme.MesColors

internal class OperationsHubMeterCardContent(
    private val meter: EnergyMeterDto,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A null pointName becomes empty, so serial M01 without a point reads "M01 · " with
            // the separator kept.
            Text(
                text = "${meter.serialNumber} · ${meter.pointName.orEmpty()}",
                color = MesColors.primary,
                fontWeight = FontWeight.Bold,
            )
            // A missing medium name falls back to an em dash.
            Text(
                text = "介质：${meter.mediumName ?: "—"}（单位 ${meter.unit}）",
                color = MesColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
}
