/*
 * Always returns null and ignores the item it is given.
 */
package com.lorvetro.mobile.ui.screens

// Content type lookup for items that declare none.
object HandoverAndEhsItemsNoContentType : Function1<Any?, Nothing?> {
  public override operator fun invoke(it: Any?): Nothing? {
    return null
  }
}
