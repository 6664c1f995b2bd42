/*
 * Builds, merges, splits and recompresses PDFs with PDFBox, each operation running on the IO
 * dispatcher and checking for cancellation between pages. Page sources are capped at 1000 pages
 * and loaded or built under the memory settings from PdfLimits. Every finished document passes
 * through protect just before saving, which encrypts it only when a non-empty password is chosen.
 * Single-file outputs are saved to a hidden temporary file beside the destination and renamed into
 * place. Split parts go into a fresh subdirectory that is deleted if anything fails.
 */
package io.quavomex.app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri

import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.rendering.PDFRenderer

import io.quavomex.app.data.db.PageEntity
import io.quavomex.app.ui.settings.KEY_MARGIN
import io.quavomex.app.ui.settings.KEY_ORIENTATION
import io.quavomex.app.ui.settings.KEY_PAPER
import io.quavomex.app.ui.settings.KEY_PAPER_HEIGHT
import io.quavomex.app.ui.settings.KEY_PAPER_WIDTH
import io.quavomex.app.ui.settings.KEY_QUALITY
import io.quavomex.app.ui.settings.PaperSize
import io.quavomex.app.ui.settings.settingsStore
import io.quavomex.app.util.ExportStore
import io.quavomex.app.util.ImageDecode
import io.quavomex.app.util.PdfLimits
import io.quavomex.app.util.PdfPasswordStore

import java.io.File
import java.util.UUID

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

object PdfTool {
    /**
     * A null or empty password leaves the document unencrypted. Otherwise the same string becomes
     * both owner and user password under 256-bit AES. The limit counts UTF-8 bytes, not
     * characters, so 64 two-byte characters (128 bytes) are rejected.
     */
    internal fun protect(document: PDDocument, password: String?) { if (!password.isNullOrEmpty()) { require(password.toByteArray(Charsets.UTF_8).size <= 127) { "PDF password must be at most 127 UTF-8 bytes" }; document.protect(StandardProtectionPolicy(password, password, AccessPermission()).apply { setEncryptionKeyLength(256); isPreferAES = true }) } }
    /**
     * The stored setting is matched against each entry's label; a missing or unrecognised value
     * falls back to HIGH.
     */
    suspend fun savedQuality(context: Context): Quality { val value = context.settingsStore.data.first()[KEY_QUALITY]; return Quality.entries.firstOrNull { it.label == value } ?: Quality.HIGH }
    fun exportDestination(context: Context, documentId: Long, name: String): File {
        // Any character other than a letter, digit, space, dot, underscore or hyphen becomes an
        // underscore, so "a/b:c" turns into "a_b_c". A blank result becomes "document".
        val safe = name.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").take(100).ifBlank { "document" }
        // Each export gets its own random-UUID subdirectory, so repeated names never overwrite
        // each other. mkdirs returning false, including when the directory already exists, fails
        // the call.
        return File(ExportStore.documentDirectory(context, documentId), UUID.randomUUID().toString()).also { check(it.mkdirs()) { "Cannot save PDF destination" } }.resolve("$safe.pdf")
    }

    /**
     * jpeg is the JPEG quality percentage, maxDim is the decode bound handed to ImageDecode.read,
     * and label is what the quality setting stores.
     */
    enum class Quality(val jpeg: Int, val maxDim: Int, val label: String) { LOW(60, 1200, "Low"), REGULAR(70, 1600, "Regular"), MEDIUM(78, 2000, "Medium"), HIGH(85, 2600, "High"), MAX(92, 3400, "Max") }

    /** Builds a PDF at the user's chosen paper size, one JPEG image per page. */
    suspend fun createPdf(
        context: Context,
        pages: List<PageEntity>,
        out: File,
        quality: Quality,
        landscape: Boolean? = null,
        password: String? = null,
        useSavedPassword: Boolean = true,
        passwordStore: PdfPasswordStore = PdfPasswordStore.get(context),
    ): File = withContext(Dispatchers.IO) {
        require(pages.isNotEmpty()) { "Document has no pages" }
        require(pages.size <= 1000) { "PDF must have 1 to 1000 pages" }
        // An explicit password always wins. With useSavedPassword false and no password, the PDF
        // is left unencrypted.
        val selectedPassword = if (useSavedPassword) password ?: passwordStore.read() else password
        val settings = context.settingsStore.data.first()
        val paperKey = settings[KEY_PAPER] ?: "A4"
        val customWidth = settings[KEY_PAPER_WIDTH]?.toFloatOrNull() ?: 210f
        val customHeight = settings[KEY_PAPER_HEIGHT]?.toFloatOrNull() ?: 297f
        // The custom width and height fall back to 210 by 297 mm when unset or unparsable.
        val mm = PaperSize.millimetres(paperKey, customWidth, customHeight)
        val isLandscape = landscape ?: (settings[KEY_ORIENTATION] == "Landscape")
        // Millimetres become points at 72 per 25.4 mm, so 210 mm gives about 595.3 pt. Landscape
        // swaps the two sides.
        val wPt = if (isLandscape) mm.second * 72f / 25.4f else mm.first * 72f / 25.4f
        val hPt = if (isLandscape) mm.first * 72f / 25.4f else mm.second * 72f / 25.4f
        // The margin is clamped to 0–20 mm before conversion, so a 20 mm margin is about 56.7 pt.
        val marginPt = (settings[KEY_MARGIN]?.toFloatOrNull() ?: 0f).coerceIn(0f, 20f) * 72f / 25.4f
        PDDocument(PdfLimits.memory(context.cacheDir)).use { doc ->
        for (p in pages) { currentCoroutineContext().ensureActive()
            // Every bitmap made for this page is recycled once the page is written.
            val allocated = linkedSetOf<Bitmap>()
            try {
                // The decoded bitmap is bounded by the quality's maxDim before any rotation or
                // filter runs.
                var bmp = ImageDecode.read(context, Uri.fromFile(File(p.imagePath)), quality.maxDim).also { allocated.add(it) }
                // Rotation produces a new bitmap, and the pre-rotation one stays in the set so it
                // is recycled too.
                if (p.rotation != 0) { val m = Matrix().apply { postRotate(p.rotation.toFloat()) }; bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true).also { allocated.add(it) } }
                // A linked set is used so that a filter returning its input bitmap is not recycled
                // twice.
                bmp = Filters.apply(bmp, p.filter).also { allocated.add(it) }
                val page = PDPage(PDRectangle(wPt, hPt)); doc.addPage(page)
                val img = JPEGFactory.createFromImage(doc, bmp, quality.jpeg / 100f)
                // The image is fitted inside the margin box with its aspect ratio kept and may be
                // scaled up. On a 595.3×841.9 pt page with no margin, a 1200×1600 image gets
                // min(0.496, 0.526) = 0.496, drawing at 595.3×793.8 pt and centred 24 pt from the
                // bottom.
                val scale = min((wPt - 2 * marginPt) / img.width, (hPt - 2 * marginPt) / img.height)
                val w = img.width * scale; val h = img.height * scale
                PDPageContentStream(doc, page).use { it.drawImage(img, (wPt - w) / 2, (hPt - h) / 2, w, h) }
            } finally { allocated.forEach { if (!it.isRecycled) it.recycle() } }
        }
        // Encryption is applied after every page is added and before saving.
        protect(doc, selectedPassword)
        // Write to a hidden temporary file, then move it into place.
        val temporary = File(out.parentFile, ".${out.name}.${System.nanoTime()}.pending")
        try {
            doc.save(temporary)
            // Cancellation after saving stops the file from being published. The finally block
            // then deletes the temporary copy.
            currentCoroutineContext().ensureActive()
            require(temporary.renameTo(out)) { "Cannot save PDF destination" }
        } finally { temporary.delete() }
        }
        out
    }

    suspend fun mergePdfs(inputs: List<File>, out: File, outputPassword: String? = null): File = withContext(Dispatchers.IO) {
        require(inputs.isNotEmpty()) { "No PDFs to merge" }
        require(inputs.size <= 1000) { "Too many input PDFs" }
        // Every input is validated before any is loaded. The combined size must stay within 200
        // MiB.
        inputs.forEach { PdfLimits.check(it) }
        require(inputs.sumOf { it.length() } <= 200L * 1024L * 1024L) { "Combined PDF input exceeds 200 MB" }
        var pageCount = 0
        val temp = File(out.parentFile, ".${out.name}.${System.nanoTime()}.tmp")
        try {
            PDDocument(PdfLimits.memory(out.parentFile)).use { merged ->
                inputs.forEach { input ->
                    currentCoroutineContext().ensureActive()
                    PDDocument.load(input, PdfLimits.memory(out.parentFile)).use { source ->
                        require(source.numberOfPages > 0) { "Input PDF is empty" }
                        // The running page total is checked before appending, so the merged
                        // document never exceeds 1000 pages.
                        require(pageCount + source.numberOfPages <= 1000) { "Merged PDF exceeds 1000 pages" }
                        PDFMergerUtility().appendDocument(merged, source)
                        pageCount += source.numberOfPages
                    }
                }
                currentCoroutineContext().ensureActive()
                protect(merged, outputPassword)
                // The save happens inside use, while the merged document is still open.
                merged.save(temp)
            }
            currentCoroutineContext().ensureActive()
            require(temp.renameTo(out)) { "Cannot save merged PDF" }
            out
        } finally { temp.delete() }
    }

    suspend fun splitPdf(input: File, outDir: File, outputPassword: String? = null): List<File> = withContext(Dispatchers.IO) {
        PdfLimits.check(input); outDir.mkdirs()
        // Parts are written into a new parts_<nanoTime> subdirectory. Any exception, including
        // cancellation, deletes that directory before being rethrown.
        val publishDir = File(outDir, "parts_${System.nanoTime()}").also { it.mkdirs() }
        try {
            PDDocument.load(input, PdfLimits.memory(outDir)).use { source ->
                require(source.numberOfPages in 1..1000) { "PDF must have 1 to 1000 pages" }
                (0 until source.numberOfPages).map { index ->
                    currentCoroutineContext().ensureActive()
                    File(publishDir, "page_${index + 1}.pdf").also { file ->
                        PDDocument(PdfLimits.memory(outDir)).use { part ->
                            val sourcePage = source.getPage(index)
                            // The imported page is given the source page's resources.
                            part.importPage(sourcePage).resources = sourcePage.resources
                            // Each part is encrypted on its own with the same output password.
                            protect(part, outputPassword); part.save(file)
                        }
                    }
                }
            }.also { currentCoroutineContext().ensureActive() }
        } catch (error: Exception) { publishDir.deleteRecursively(); throw error }
    }

    suspend fun compressPdf(
        context: Context,
        input: File,
        out: File,
        jpegQuality: Int = 60,
        passwordStore: PdfPasswordStore = PdfPasswordStore.get(context),
    ): File = withContext(Dispatchers.IO) {
        // Compression uses only the stored password and takes none as a parameter.
        val selectedPassword = passwordStore.read()
        PdfLimits.check(input)
        val temp = File(out.parentFile, ".${out.name}.${System.nanoTime()}.tmp")
        try {
            PDDocument.load(input, PdfLimits.memory(context.cacheDir)).use { doc ->
                require(doc.numberOfPages in 1..1000) { "PDF must have 1 to 1000 pages" }
                PDFRenderer(doc).apply { isSubsamplingAllowed = true }.let { renderer ->
                    PDDocument().use { rebuilt ->
                        for (index in 0 until doc.numberOfPages) {
                            currentCoroutineContext().ensureActive()
                            val source = doc.getPage(index)
                            val originalWidth = source.cropBox.width
                            val originalHeight = source.cropBox.height
                            // The rendering DPI comes from PdfLimits.dpi, given the crop box size
                            // and 110f.
                            val rendered = renderer.renderImageWithDPI(index, PdfLimits.dpi(originalWidth, originalHeight, 110f))
                            try {
                                // For a rotation of 90 or 270 the sides swap, so a 612×792 crop
                                // box with rotation 90 yields a 792×612 page.
                                val rotated = source.rotation % 180 != 0
                                val width = if (rotated) originalHeight else originalWidth
                                val height = if (rotated) originalWidth else originalHeight
                                val page = PDPage(PDRectangle(width, height)); rebuilt.addPage(page)
                                // Out-of-range quality is clamped, so 0 becomes 0.01 and 150
                                // becomes 1.0. Every page, text included, ends up as a single
                                // JPEG.
                                val image = JPEGFactory.createFromImage(rebuilt, rendered, jpegQuality.coerceIn(1, 100) / 100f)
                                PDPageContentStream(rebuilt, page).use { it.drawImage(image, 0f, 0f, width, height) }
                            } finally { rendered.recycle() }
                        }
                        // The rebuilt document is saved while still open, and only then are both
                        // documents closed.
                        protect(rebuilt, selectedPassword); rebuilt.save(temp)
                    }
                }
            }
            // The rename happens after both documents are closed. The finally block removes the
            // temporary file if the rename fails.
            require(temp.renameTo(out)) { "Could not save compressed PDF" }
        } finally { temp.delete() }
        out
    }
}
