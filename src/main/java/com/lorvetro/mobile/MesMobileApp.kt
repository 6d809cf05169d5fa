/*
 * Builds the AppContainer in onCreate; reading container before then throws, and only this class
 * can assign it.
 */
package com.lorvetro.mobile

import android.app.Application

class MesMobileApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
       container = AppContainer(this)
    }
}
