/*
 * A single shared instance; its argument is ignored, whatever its type.
 */
package com.lorvetro.mobile.ui.screens

// Default per-item function of the exceptions list: always yields null
object ExceptionItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
