/*
 * Turns a list index into a key by applying the key function to items[index].
 */
package com.lorvetro.mobile.ui.screens

import com.lorvetro.mobile.data.model.ApprovalDto

class ApprovalsItemsKey(
    private val key: (Any) -> Any,
    private val items: List<ApprovalDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
