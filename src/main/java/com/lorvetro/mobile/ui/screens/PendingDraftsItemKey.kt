package com.lorvetro.mobile.ui.screens

class PendingDraftsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {

    /**
     * Looks up items[index] and applies key to it; an out-of-range index throws.
     */
    override operator fun invoke(index: Int): Any =
        key(items[index])
}
