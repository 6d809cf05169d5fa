/*
 * Content-type selector that returns null for whatever item it receives.
 */
package com.lorvetro.mobile.ui.screens

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
