/*
 * Turns a list index into a content type by applying contentType to items[index]; null results
 * pass through.
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.ApprovalDto

class ApprovalsItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<ApprovalDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
