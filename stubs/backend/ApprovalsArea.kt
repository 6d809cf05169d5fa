/*
 * Part of the MES backend stand-in (see MesBackend.kt): OA approvals: meta, lists, detail, create, decide, withdraw, transfer.
 */
package com.lorvetro.mobile.stubs.backend

class ApprovalsArea(private val backend: MesBackend) {
    fun register() {
    }
}
