/*
 * Resolves the index through items first; the key function only ever sees the item, never the
 * index.
 */
package com.lorvetro.mobile.ui.screens

// Maps a lazy-list index to the key of the item at that position.
class MaintenanceItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(
      items[index])
}
