package com.lorvetro.mobile.ui.screens

// Every approval item maps to null by default.
val approvalsItemsDefaultKey: (Any) -> Any? = { null }
