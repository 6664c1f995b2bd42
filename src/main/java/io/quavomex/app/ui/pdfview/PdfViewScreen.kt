package io.quavomex.app.ui.pdfview

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs the page render and stores the bitmap in the shared holder.
private fun renderInto(rendered: Ref.ObjectRef<Bitmap?>, render: () -> Bitmap): suspend CoroutineScope.() -> Unit = {
    rendered.element = render()
}
