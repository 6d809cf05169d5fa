package com.lorvetro.mobile.ui.screens

class PendingDraftsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    /**
     * Returns contentType applied to items[index]; an index outside items throws.
     */
    override operator fun invoke(index: Int): Any? =
        contentType(items[index])
}
