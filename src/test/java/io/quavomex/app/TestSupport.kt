package io.quavomex.app

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import io.quavomex.app.data.db.QuavomexDb

/** The app context of the running test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric gives each test a new app and data folder, while the app's process-wide singletons
 * (the database, the settings store, FileProvider's roots) would still point at the last test's files: drop them.
 */
fun resetSingletons() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    QuavomexDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val holder = Class.forName("io.quavomex.app.ui.settings.PreferencesKt")
    holder.declaredFields.filter { it.name.endsWith("\$delegate") }.forEach { field ->
        field.isAccessible = true
        val delegate = field.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
}
