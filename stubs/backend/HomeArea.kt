/*
 * Part of the MES backend stand-in (see MesBackend.kt): home and todos (computed from the other areas' state).
 */
package com.lorvetro.mobile.stubs.backend

class HomeArea(private val backend: MesBackend) {
    fun register() {
    }
}
