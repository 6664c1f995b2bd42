package io.quavomex.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import io.quavomex.app.ui.settings.AppTheme
import io.quavomex.app.ui.settings.KEY_LANGUAGE
import io.quavomex.app.ui.settings.appLanguageContext
import io.quavomex.app.ui.settings.settingsStore
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The app's one activity: the navigation graph of [AppNavContent] under the app's theme. */
class MainActivity : ComponentActivity() {
    /** Says whether the welcome screen was finished, and records it when it is. */
    val client by lazy { AppClient(applicationContext) }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(appLanguageContext(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A newly chosen app language recreates the activity, which then starts under it.
        lifecycleScope.launch { settingsStore.data.map { it[KEY_LANGUAGE] }.distinctUntilChanged().drop(1).collect { recreate() } }
        val content = AppNavContent(this)
        setContent { AppTheme { content() } }
    }
}
