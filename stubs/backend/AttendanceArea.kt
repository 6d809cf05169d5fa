/*
 * Part of the MES backend stand-in (see MesBackend.kt): attendance overview, days, clock in/out and month confirmation.
 */
package com.lorvetro.mobile.stubs.backend

class AttendanceArea(private val backend: MesBackend) {
    fun register() {
    }
}
