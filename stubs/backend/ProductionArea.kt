/*
 * Part of the MES backend stand-in (see MesBackend.kt): production tasks, task actions, production exceptions, scan and MES options.
 */
package com.lorvetro.mobile.stubs.backend

class ProductionArea(private val backend: MesBackend) {
    fun register() {
    }
}
