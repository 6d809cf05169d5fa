/*
 * Hosts the Compose UI by taking the repository from the application's container and passing it to
 * the navigation root inside the app theme.
 */
package com.lorvetro.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.lorvetro.mobile.ui.navigation.MesNavApp
import com.lorvetro.mobile.ui.theme.MesMobileTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Throws ClassCastException if the application object is not a MesMobileApp.
        val repository = (application as MesMobileApp).container.repository
        setContent {
            MesMobileTheme {
                MesNavApp(repository)
            }
        }
    }
}
