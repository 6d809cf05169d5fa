/*
 * Renders one directory entry as @Composable ColumnScope content, such as a card body. It shows a
 * bold name-and-code line, a grey detail line and an optional phone line.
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
import com.lorvetro.mobile.data.model.OfficeDirectoryItemDto
import com.lorvetro.mobile.ui.theme.MesColors

/** 员工卡片内容：姓名与工号、部门/岗位/工厂，以及非空时的电话。 */
internal class BusinessHubEmployeeCard(
    private val emp: OfficeDirectoryItemDto,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The inner Column sets its own 14dp padding and 2dp spacing and does not use the receiver
        // scope.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("${emp.name}（${emp.code}）", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            // listOfNotNull drops null fields before joining, so department "QA" with a null
            // position and plant "P1" gives "QA · P1"; if all three are null, the line is empty.
            Text(
                listOfNotNull(emp.departmentName, emp.position, emp.plantName).joinToString(" · "),
                color = MesColors.textSecondary,
                fontSize = 12.sp,
            )
            // A null or whitespace-only phone adds no line.
            emp.phone?.takeIf { it.isNotBlank() }?.let {
                Text("电话：$it", color = MesColors.primary, fontSize = 12.sp)
            }
        }
    }
}
