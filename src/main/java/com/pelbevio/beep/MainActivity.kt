/*
 * Hosts the app in one Compose activity: its content is BeepTheme around a full-screen Surface
 * that holds BeepNavGraph, so every screen reached through the graph is drawn inside that theme
 * and surface.
 */
package com.pelbevio.beep

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.pelbevio.beep.navigation.BeepNavGraph
import com.pelbevio.beep.ui.theme.BeepTheme

/** Starts Beep: the navigation graph, from the sprint home screen. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BeepTheme {
                // fillMaxSize makes the Surface cover the whole window behind the graph.
                Surface(modifier = Modifier.fillMaxSize()) {
                    BeepNavGraph()
                }
            }
        }
    }
}
