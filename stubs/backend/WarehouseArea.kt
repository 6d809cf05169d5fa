/*
 * Part of the MES backend stand-in (see MesBackend.kt): receipts, issues, stock counts and lot trace.
 */
package com.lorvetro.mobile.stubs.backend

class WarehouseArea(private val backend: MesBackend) {
    fun register() {
    }
}
