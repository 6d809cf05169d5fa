/*
 * Renders the body of one production exception card. It shows a header with the document number,
 * type and status pill, then the description, an optional location line and the reporter details.
 * An optional resolution block follows, and a resolve button appears when the exception allows it.
 * The caller passes the pill colours and the shared selection and resolution-text states, which
 * the button writes on tap.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.ProductionExceptionSummaryDto
import com.lorvetro.mobile.ui.components.StatusPill
import com.lorvetro.mobile.ui.theme.MesColors

@Composable
internal fun ExceptionCardContent(
  exc: ProductionExceptionSummaryDto,
  fg: Color,
  bg: Color,
  activeException: MutableState<ProductionExceptionSummaryDto?>,
  resolutionText: MutableState<String>,
) {
  Column(Modifier.padding(14.dp), Arrangement.spacedBy(6.dp)) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // The header joins the document number and type label with a middle dot, in bold and in the
      // danger colour.
      Text(exc.docNo + " · " + exc.typeLabel, color = MesColors.danger,
          fontSize = 14.sp, fontWeight = FontWeight.Bold)
      StatusPill(exc.statusLabel, fg, bg)
    }

    Text(exc.description, style = MaterialTheme.typography.bodyMedium)

    // Null fields are dropped before joining, so if all three are null the string is empty and the
    // line is skipped.
    val parts = listOfNotNull(exc.workOrderNo, exc.operationName, exc.workCenterName)
        .joinToString(" · ")
    if (parts.isNotBlank()) {
      Text(parts, color = MesColors.textSecondary, fontSize = 12.sp)
    }

    // A null reporter shows a dash, and the timestamp keeps its first 16 characters with T swapped
    // for a space, so yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm.
    Text(
        "上报：" + (exc.reporterName ?: "—") + " · " + exc.reportedAt.take(16).replace("T", " "),
        color = MesColors.textMuted, fontSize = 12.sp)
    // The block appears only when a non-blank resolution exists.
    if (!exc.resolution.isNullOrBlank()) {
      HorizontalDivider(color = MesColors.border)
      Text("处理结果：" + exc.resolution, color = MesColors.success,
          fontSize = 13.sp, fontWeight = FontWeight.Medium)
      // A missing resolver shows a dash, and a missing resolution time shows nothing.
      Text(
          "处理人：" + (exc.resolverName ?: "—") + " · " +
              (exc.resolvedAt?.take(16)?.replace("T", " ") ?: ""),
          color = MesColors.textMuted, fontSize = 11.sp)
    }

    // Only resolvable exceptions get the button, and tapping it makes this exception active and
    // clears the resolution text.
    if (exc.canResolve) {
      // The click action is rebuilt only when the exception changes
      val onClick = remember(exc) {
        SelectExceptionButtonAction(exc, activeException, resolutionText)
      }
      OutlinedButton(onClick, Modifier.fillMaxWidth().height(40.dp),
          content = ExceptionsScreenSingletons.resolveButtonText)
    }
  }
}
