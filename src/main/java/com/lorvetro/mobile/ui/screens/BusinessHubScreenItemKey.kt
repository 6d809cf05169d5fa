package com.lorvetro.mobile.ui.screens

/**
 * Maps an item index to the key of the item at that index.
 */
internal fun businessItemsKeyed(
    items: List<Any>,
    keyFn: (Any) -> Any,
): (Int) -> Any = { keyFn(items[it]) }
