/*
 * A full-width message strip: red for an error, green for a success, blue otherwise. The action
 * button appears only when both its label and its callback are given.
 */
package com.lorvetro.mobile.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetro.mobile.ui.theme.MesColors

@Composable
fun FeedbackBanner(
    message: String,
    isError: Boolean = false,
    isSuccess: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val (color, background) = when {
        isError -> MesColors.danger to MesColors.dangerBg
        isSuccess -> MesColors.success to MesColors.successBg
        else -> MesColors.info to MesColors.infoBg
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = background) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, modifier = Modifier.weight(1f), color = color, style = MaterialTheme.typography.bodyMedium)
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) {
                    Text(actionLabel, color = color, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
