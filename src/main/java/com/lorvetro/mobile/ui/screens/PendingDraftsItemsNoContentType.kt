/*
 * Content-type function that returns null for every item.
 */
package com.lorvetro.mobile.ui.screens

object PendingDraftsItemsNoContentType : Function1<Any?, Any?> {
    override operator fun invoke(it: Any?): Any? = null
}
