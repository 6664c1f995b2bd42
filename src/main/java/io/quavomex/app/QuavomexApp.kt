package io.quavomex.app

import android.app.Application

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import io.quavomex.app.util.PendingScans
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class QuavomexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // PDFBox needs its Android resources loaded once before any PDF is opened or written, so
        // this runs at app start.
        PDFBoxResourceLoader.init(applicationContext)
        // Scans staged by a process that died before saving them become a document at the next start.
        MainScope().launch { PendingScans.recover(applicationContext) }
    }
}
