/*
 * Part of the MES backend stand-in (see MesBackend.kt): office tasks, announcements and messages.
 */
package com.lorvetro.mobile.stubs.backend

class OfficeArea(private val backend: MesBackend) {
    fun register() {
    }
}
