/*
 * Fetches items[index] and returns whatever key gives for it; indices outside items throw.
 */
package com.lorvetro.mobile.ui.screens

// Maps a lazy-list index to the key of the item at that position.
class MeterItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(
      items[index])
}
