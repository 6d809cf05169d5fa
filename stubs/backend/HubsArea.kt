/*
 * Part of the MES backend stand-in (see MesBackend.kt): business hub, operations hub and the executive briefing.
 */
package com.lorvetro.mobile.stubs.backend

class HubsArea(private val backend: MesBackend) {
    fun register() {
    }
}
