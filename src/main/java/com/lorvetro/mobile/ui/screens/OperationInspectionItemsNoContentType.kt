package com.lorvetro.mobile.ui.screens

// Default per-item lambda for the inspections list: yields no value for any item.
internal val OperationInspectionItemsNoContentType: (Any?) -> Any? = { _ -> null }
