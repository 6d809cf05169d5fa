/*
 * Holds optional values for prefilling an approval; every field defaults to null, except
 * isCrossDay, which defaults to false.
 */
package com.lorvetro.mobile.ui.screens

data class ApprovalPrefillArgs(
    val plantId: Long? = null,
    val kind: String? = null,
    val workDate: String? = null,
    val clockIn: String? = null,
    val clockOut: String? = null,
    val isCrossDay: Boolean = false,
    val attendanceExceptionId: Long? = null,
    val title: String? = null,
)
