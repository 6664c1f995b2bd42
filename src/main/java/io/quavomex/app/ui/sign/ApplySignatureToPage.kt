package io.quavomex.app.ui.sign

import android.content.Context
import android.graphics.Bitmap

import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.data.repo.PageBitmapSaver
import io.quavomex.app.util.PageAppearance
import io.quavomex.app.util.Signatures

suspend fun applySignatureToPage(
    context: Context,
    page: PageEntity,
    signature: Bitmap?,
    selectedX: Float,
    selectedY: Float,
    selectedScale: Float,
    repo: LibraryRepo,
): Boolean {
    val base = PageAppearance.read(context, page, 3400)
    // A null signature throws inside this try, so base is still recycled.
    return try {
        val out = Signatures.place(base, signature!!, selectedX, selectedY, selectedScale)
        // out is recycled right after the save, which therefore must not keep it. The saver resets
        // the page's rotation and filter, already baked into base, and throws if the write fails.
        try {
            PageBitmapSaver(page, repo, out).save()
        } finally {
            out.recycle()
        }
    } finally {
        base.recycle()
    }
}
