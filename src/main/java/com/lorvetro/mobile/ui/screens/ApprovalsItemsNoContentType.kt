package com.lorvetro.mobile.ui.screens

// Every approval item maps to a null content type.
val approvalsItemsNoContentType: (Any) -> Any? = { null }
