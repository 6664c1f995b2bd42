package io.quavomex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

/** The app's one activity: the navigation graph of [AppNavContent] under the app's theme. */
class MainActivity : ComponentActivity() {
    /** Says whether the welcome screen was finished, and records it when it is. */
    val client by lazy { AppClient(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = AppNavContent(this)
        setContent { MaterialTheme { content() } }
    }
}
