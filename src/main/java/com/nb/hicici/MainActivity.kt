/*
 * Entry activity that turns on edge-to-edge layout before setting the Compose content, so
 * AppScaffold's content can extend behind the system bars.
 */
package com.nb.hicici

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppScaffold()
        }
    }
}
