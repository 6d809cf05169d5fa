/*
 * Draws the approval at a given index as an ApprovalCard in a lazy list item, and tapping it calls
 * onOpenDetail with that approval's id.
 */
package com.lorvetro.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorvetro.mobile.data.model.ApprovalDto

class ApprovalsItemContent(
    private val items: List<ApprovalDto>,
    private val onOpenDetail: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the list's item count must
        // equal items.size.
        val item = items[index]
        // Keep the click handler stable while the callback and the item are unchanged.
        val onClick = remember(onOpenDetail, item) { { onOpenDetail(item.id) } }
        ApprovalCard(item, onClick)
    }
}
