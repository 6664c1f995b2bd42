package io.quavomex.app

import android.app.Application

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class QuavomexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // PDFBox needs its Android resources loaded once before any PDF is opened or written, so
        // this runs at app start.
        PDFBoxResourceLoader.init(applicationContext)
    }
}
