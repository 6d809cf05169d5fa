/*
 * An item key function that returns null for every item.
 */
package com.lorvetro.mobile.ui.screens

import kotlin.jvm.internal.Lambda

object DefaultItemKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
