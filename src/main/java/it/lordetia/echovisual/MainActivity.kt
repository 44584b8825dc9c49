/*
 * Entry activity: on creation it calls the parent first, then sets EchoVisualApp as its entire
 * Compose content.
 */
package it.lordetia.echovisual

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            EchoVisualApp()
        }
    }
}
