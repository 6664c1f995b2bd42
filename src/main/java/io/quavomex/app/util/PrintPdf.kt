/*
 * Prints a PDF, or the pages picked from it, through the Android print framework. print gives the
 * framework an adapter whose onWrite runs writeSelected on a background thread and posts the
 * matching callback to the main looper. writeSelected copies the requested pages into a new
 * document without encryption, streams it out with cancellation checks, and returns the written
 * pages as merged ranges. The finished flag, set by onFinish, both stops a running write and
 * suppresses callbacks that arrive after the job has ended.
 */
package io.quavomex.app.util

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object PrintPdf {
    /**
     * Also honours thread interruption, which is how shutdownNow in onFinish reaches a write in
     * progress; the exception propagates out of loading, copying or saving alike.
     */
    private fun checkCancelled(cancelled: () -> Boolean) {
        if (cancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("Print cancelled")
        }
    }

    @Throws(IOException::class)
    fun writeSelected(
        file: File,
        password: String,
        pages: Array<PageRange>,
        output: OutputStream,
        cancelled: () -> Boolean
    ): Array<PageRange> {
        checkCancelled(cancelled)
        // Zero-based indexes in ascending order, because the loop walks pages in order; the range
        // merging at the end depends on that.
        val selected = ArrayList<Int>()
        PdfLimits.check(file)
        PDDocument.load(file, password, PdfLimits.memory(file.parentFile)).use { source ->
            val count = source.numberOfPages
            // This raises IllegalArgumentException, which onWrite reports as a failed write, not a
            // cancellation.
            require(count in 1..1000) { "PDF must have 1 to 1000 pages" }
            PDDocument(PdfLimits.memory(file.parentFile)).use { print ->
                for (index in 0 until count) {
                    checkCancelled(cancelled)
                    // PageRange bounds are zero-based and inclusive, and overlapping ranges still
                    // copy a page once because any stops at the first hit.
                    if (pages.any { index in it.start..it.end }) {
                        val page = source.getPage(index)
                        // The imported copy reuses the source page's resource dictionary, which is
                        // why print is nested inside source's use block.
                        print.importPage(page).resources = page.resources
                        selected += index
                    }
                }
                require(selected.isNotEmpty()) { "No pages selected" }
                // The print service receives a file it can read without the password.
                print.setAllSecurityToBeRemoved(true)
                // Checks for cancellation before every write to the destination.
                print.save(object : OutputStream() {
                    override fun write(value: Int) {
                        checkCancelled(cancelled)
                        output.write(value)
                    }

                    override fun write(bytes: ByteArray, offset: Int, count: Int) {
                        checkCancelled(cancelled)
                        output.write(bytes, offset, count)
                    }

                    override fun flush() = output.flush()
                })
            }
        }
        checkCancelled(cancelled)
        val actualPages = mutableListOf<PageRange>()
        // Merges consecutive indexes, so pages 0, 1, 2 and 5 become ranges 0..2 and 5..5.
        selected.forEach { page ->
            val previous = actualPages.lastOrNull()
            if (previous != null && previous.end + 1 == page) {
                actualPages[actualPages.lastIndex] = PageRange(previous.start, page)
            } else {
                actualPages += PageRange(page, page)
            }
        }
        return actualPages.toTypedArray()
    }

    fun print(context: Context, file: File, password: String = "") {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(file.name, object : PrintDocumentAdapter() {
            // A single worker per job runs a later onWrite only after an earlier one has finished.
            val executor = Executors.newSingleThreadExecutor()
            val main = Handler(Looper.getMainLooper())
            val finished = AtomicBoolean(false)

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle?
            ) {
                // Layout never opens the file: the page count stays unknown, and true marks the
                // content as changed on every layout.
                if (cancellationSignal.isCanceled) callback.onLayoutCancelled() else {
                    callback.onLayoutFinished(
                        PrintDocumentInfo.Builder(file.name)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                            .build(),
                        true
                    )
                }
            }

            override fun onWrite(
                pages: Array<PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal,
                callback: WriteResultCallback
            ) {
                executor.execute {
                    try {
                        val actualPages = FileOutputStream(destination.fileDescriptor).use {
                            writeSelected(file, password, pages, it) {
                                cancellationSignal.isCanceled || finished.get()
                            }
                        }
                        main.post {
                            // Nothing is reported once onFinish has run, and a cancel that arrives
                            // after the write completed still counts as a cancellation.
                            if (!finished.get()) {
                                if (cancellationSignal.isCanceled) callback.onWriteCancelled()
                                else callback.onWriteFinished(actualPages)
                            }
                        }
                    } catch (error: CancellationException) {
                        main.post {
                            if (!finished.get()) callback.onWriteCancelled()
                        }
                    } catch (error: Exception) {
                        main.post {
                            if (!finished.get()) {
                                // Any error raised after the signal was cancelled is reported as a
                                // cancellation; otherwise a fixed message replaces a missing one.
                                if (cancellationSignal.isCanceled) callback.onWriteCancelled()
                                else callback.onWriteFailed(error.message ?: "Cannot prepare PDF")
                            }
                        }
                    }
                }
            }

            override fun onFinish() {
                finished.set(true)
                // Interrupts the running task, which checkCancelled turns into a
                // CancellationException.
                executor.shutdownNow()
            }
        }, null)
    }
}
