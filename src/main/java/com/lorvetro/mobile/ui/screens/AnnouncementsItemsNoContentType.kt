package com.lorvetro.mobile.ui.screens

/**
 * LazyColumn items 的默认 contentType lambda，恒返回 null。
 */
object AnnouncementsItemsNoContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
