/*
 * Answers null for every argument, so items share one null content type.
 */
package com.lorvetro.mobile.ui.screens

// Content type lookup for items that declare none.
object MeterAndMaintenanceItemsNoContentType : Function1<Any?, Nothing?> {
  public override operator fun invoke(it: Any?): Nothing? {
    return null
  }
}
