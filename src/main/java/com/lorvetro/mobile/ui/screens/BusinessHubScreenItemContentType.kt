/*
 * Turns a per-item content-type function into a lookup by index.
 */
package com.lorvetro.mobile.ui.screens

internal fun businessItemsContentType(
    items: List<Any>,
    contentType: (Any) -> Any?
): (Int) -> Any? = { contentType(items[it]) }
