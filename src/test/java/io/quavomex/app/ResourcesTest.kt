package io.quavomex.app

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun everyCommittedIdNamesItsResource() {
        val types = listOf(
            R.string::class.java to "string", R.drawable::class.java to "drawable",
            R.font::class.java to "font", R.plurals::class.java to "plurals",
            R.style::class.java to "style", R.xml::class.java to "xml",
        )
        for ((type, name) in types) for (field in type.declaredFields) {
            val id = field.getInt(null)
            assertEquals(field.name, context.resources.getResourceEntryName(id))
            assertEquals(name, context.resources.getResourceTypeName(id))
        }
    }

    @Test
    fun resourcesLoad() {
        assertEquals("Duplicate pages", context.getString(R.string.label_f1b4a9c550))
        assertEquals("2 pages", context.resources.getQuantityString(R.plurals.page_count, 2, 2))
        assertNotNull(context.getDrawable(R.drawable.kit_camera))
        assertNotNull(ResourcesCompat.getFont(context, R.font.inter_700))
    }
}
