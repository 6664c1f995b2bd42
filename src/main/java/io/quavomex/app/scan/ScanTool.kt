/*
 * Wraps the ML Kit document scanner. It builds a full-mode, JPEG-only client from a mode string, a
 * gallery flag and a page limit. scanIntentSender reads the first settings snapshot to pick those
 * values, then returns an IntentSender that the caller launches from an Activity. warmScanner asks
 * for the scanner module to be installed ahead of time, and pageUris pulls the image URIs out of
 * the returned result.
 */
package io.quavomex.app.scan

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.IntentSender
import android.net.Uri

import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

import io.quavomex.app.ui.settings.KEY_BATCH_LIMIT
import io.quavomex.app.ui.settings.KEY_GALLERY
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.util.CaptureSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await

/** Google Play document scanner adapter. */
object ScanTool {
    /**
     * Follows baseContext links until an Activity turns up. If the chain ends first, for example
     * at an application context, it throws IllegalStateException.
     */
    fun activity(context: Context): Activity {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        error("Scanner requires an active screen")
    }

    /**
     * Single mode forces a page limit of 1 whatever limit is passed; batch mode uses the given
     * limit.
     */
    private fun client(mode: String, gallery: Boolean, limit: Int) =
        GmsDocumentScanning.getClient(
            GmsDocumentScannerOptions.Builder()
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .setGalleryImportAllowed(gallery)
                .setPageLimit(if (mode == MODE_SINGLE) 1 else limit)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .build()
        )

    suspend fun scanIntentSender(activity: Activity, mode: String): IntentSender {
        val preferences = activity.settingsStore.data.first()
        val limit = CaptureSession.limit(preferences[KEY_BATCH_LIMIT])
        // Gallery import stays on unless the stored value is exactly "no", so an absent key allows
        // it.
        return client(mode, preferences[KEY_GALLERY] != "no", limit)
            .getStartScanIntent(activity).await()
    }

    suspend fun warmScanner(context: Context) {
        // Best-effort module download; failures other than cancellation are ignored.
        try {
            // This client only names the scanner API for the install request and never launches a
            // scan.
            val scanner = client(MODE_BATCH, true, 1000)
            val request = ModuleInstallRequest.newBuilder().addApi(scanner).build()
            ModuleInstall.getClient(context.applicationContext).installModules(request).await()
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation still propagates through the
            // swallow-all catch.
            if (e is CancellationException) throw e
        }
    }

    /**
     * A null result or null pages gives an empty list, and pages without an image URI are dropped.
     */
    fun pageUris(result: GmsDocumentScanningResult?): List<Uri> =
        result?.pages?.mapNotNull { it.imageUri }.orEmpty()

    const val MODE_SINGLE = "single"
    const val MODE_BATCH = "batch"
}
