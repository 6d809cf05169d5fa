package com.lorvetro.mobile.ui.screens

/**
 * Key function that ignores its argument and always returns null.
 */
object DefaultItemKey : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
