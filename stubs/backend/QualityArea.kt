/*
 * Part of the MES backend stand-in (see MesBackend.kt): incoming inspections and process (operation) inspections.
 */
package com.lorvetro.mobile.stubs.backend

class QualityArea(private val backend: MesBackend) {
    fun register() {
    }
}
