package com.lorvetro.mobile.ui.screens

// Default per-item lambda for the inspections list: yields no value for any item.
internal val ItemKeyDefault: (Any?) -> Any? = { _ -> null }
