// Stand-in for the Google Play services document scanner (com.google.mlkit.vision.documentscanner),
// which is not served and runs as Play services' own screen. Only the members the app calls: the
// scan intent is a plain PendingIntent that no app of this host answers, and the result carries the
// page image URIs the host (tests, the start command) hands back in the result intent's ClipData.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor(val pageLimit: Int, val galleryImportAllowed: Boolean) {
    class Builder {
        private var pageLimit = Int.MAX_VALUE
        private var gallery = false
        fun setScannerMode(mode: Int) = this
        fun setGalleryImportAllowed(allowed: Boolean) = apply { gallery = allowed }
        fun setPageLimit(limit: Int) = apply { pageLimit = limit }
        fun setResultFormats(format: Int, vararg more: Int) = this
        fun build() = GmsDocumentScannerOptions(pageLimit, gallery)
    }

    companion object {
        const val SCANNER_MODE_FULL = 1
        const val RESULT_FORMAT_JPEG = 101
    }
}

interface GmsDocumentScanner : OptionalModuleApi {
    fun getStartScanIntent(activity: Activity): Task<IntentSender>
}

object GmsDocumentScanning {
    const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"

    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = object : GmsDocumentScanner {
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        override fun getStartScanIntent(activity: Activity): Task<IntentSender> {
            val intent = Intent(ACTION_SCAN).putExtra("pageLimit", options.pageLimit).putExtra("galleryImportAllowed", options.galleryImportAllowed)
            return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
        }
    }
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        /** The pages are the result intent's ClipData URIs, or its data URI; null without an intent. */
        fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? = data?.let { intent ->
            val clip = intent.clipData
            val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } else listOfNotNull(intent.data)
            GmsDocumentScanningResult(uris.map(::Page))
        }
    }
}
