/*
 * A content-type function that returns null for every item, including null input.
 */
package com.lorvetro.mobile.ui.screens

internal val BusinessHubItemsNoContentType: (Any?) -> Any? = { null }
