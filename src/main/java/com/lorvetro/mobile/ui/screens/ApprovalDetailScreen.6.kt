/*
 * Renders a scrollable picker where the user chooses one transfer candidate and types a remark,
 * writing both straight into MutableState holders owned by the caller. The loading flag wins over
 * the list, and an empty list shows a message instead of the picker. Selection is keyed by
 * candidate id, so no row is selected while selectedId is null.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetro.mobile.data.model.TransferCandidateDto
import com.lorvetro.mobile.ui.theme.MesColors

// Scrollable body that lists transfer candidates with radio selection and a remark field.
@Composable
private fun TransferCandidateContent(
    isLoading: MutableState<Boolean>,
    candidates: MutableState<List<TransferCandidateDto>>,
    selectedId: MutableState<Long?>,
    remark: MutableState<String>,
    remarkLabel: @Composable () -> Unit,
) {
    // rememberScrollState keeps the scroll offset across recompositions, so long lists stay
    // reachable.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Checked first, so candidates already in the list stay hidden until isLoading becomes
        // false.
        if (isLoading.value) {
            Text("正在加载可转交人员...", fontSize = 13.sp)
        } else if (candidates.value.isEmpty()) {
            Text(
                "同工厂暂无其他具备审批权限的可转交人员。",
                fontSize = 13.sp,
                color = MesColors.TextSecondary
            )
        } else {
            Text("选择接手审批人：", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            for (candidate in candidates.value) {
                // The whole row and the radio both set the same id, so tapping the name selects
                // just like the button; candidates sharing an id would all appear selected.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedId.value = candidate.id }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = selectedId.value == candidate.id,
                        onClick = { selectedId.value = candidate.id }
                    )
                    Column {
                        Text(candidate.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // Secondary line: employee number and department, whichever are present
                        val subtitle = listOfNotNull(candidate.employeeNo, candidate.departmentName)
                            .joinToString(" · ")
                        // With employeeNo "E12" and departmentName null the subtitle is "E12";
                        // with both null it is empty and no second line is drawn.
                        if (subtitle.isNotBlank()) {
                            Text(subtitle, fontSize = 12.sp, color = MesColors.TextSecondary)
                        }
                    }
                }
            }
            // Shown only when candidates exist; every keystroke replaces remark.value for the
            // caller to read.
            OutlinedTextField(
                value = remark.value,
                onValueChange = { remark.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = remarkLabel
            )
        }
    }
}
