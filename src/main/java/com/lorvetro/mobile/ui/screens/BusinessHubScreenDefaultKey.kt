/*
 * Supplies a key function that returns null for every item.
 */
package com.lorvetro.mobile.ui.screens

internal val DefaultKey: (Any) -> Any? = { null }
