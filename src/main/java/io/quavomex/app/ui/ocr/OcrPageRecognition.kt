/*
 * Recognizes one page's text. For OcrTool.AUTO it calls recognizeDetect and returns the first
 * element of the pair; otherwise it uses the given language.
 */
package io.quavomex.app.ui.ocr

import android.content.Context
import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.ocr.OcrTool

internal suspend fun recognizeOcrPage(context: Context, page: PageEntity, language: String): String =
    if (language == OcrTool.AUTO) OcrTool.recognizeDetect(context, page).first
    else OcrTool.recognize(context, page, language)
