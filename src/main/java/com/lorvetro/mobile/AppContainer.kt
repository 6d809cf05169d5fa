/*
 * Builds the app's shared objects once per process: one Json instance feeds both the session store
 * and the API service, and the repository combines the service, the store and the URL holder.
 */
package com.lorvetro.mobile

import android.app.Application
import com.lorvetro.mobile.data.local.SessionStore
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.lorvetro.mobile.data.network.DynamicBaseUrlHolder
import com.lorvetro.mobile.data.network.MesApiService
import com.lorvetro.mobile.data.repository.MesRepository
import kotlinx.serialization.json.Json

class AppContainer(application: Application) {

    private val json: Json = ApiClientFactory.json
    val sessionStore = SessionStore(application.applicationContext, json)

    /**
     * The same holder instance goes to both the service factory and the repository.
     */
    val urlHolder = DynamicBaseUrlHolder(initialBaseUrl = BuildConfig.DEFAULT_API_BASE_URL)
    private val apiService: MesApiService = ApiClientFactory.create(urlHolder)
    val repository = MesRepository(apiService, sessionStore, urlHolder)
}
