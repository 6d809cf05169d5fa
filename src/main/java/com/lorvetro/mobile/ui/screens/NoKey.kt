/*
 * Item selector that returns null for any argument it gets.
 */
package com.lorvetro.mobile.ui.screens

private object NoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
