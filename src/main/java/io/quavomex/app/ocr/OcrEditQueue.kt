/*
 * Runs suspend save actions one at a time, in submission order, on a single worker fed by an
 * unbounded channel. Each submit returns a Deferred that completes when its action finishes or
 * fails. After close, new submissions fail and join waits for queued edits to drain.
 */
package io.quavomex.app.ocr

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class OcrEditQueue(context: CoroutineContext = Dispatchers.IO) {
    private data class Edit(val save: suspend () -> Unit, val result: CompletableDeferred<Unit>)

    private val edits = Channel<Edit>(Channel.UNLIMITED)

    // Runs the submitted edits one after another, in submission order.
    private val worker: Job = CoroutineScope(context).launch {
        for (edit in edits) {
            try {
                edit.save()
                edit.result.complete(Unit)
            } catch (e: Exception) {
                // A failure completes only this edit's result, and the loop goes on with later
                // edits.
                edit.result.completeExceptionally(e)
            }
        }
    }

    fun submit(save: suspend () -> Unit): Deferred<Unit> {
        val result = CompletableDeferred<Unit>()
        // With an unlimited channel, trySend fails only after close.
        if (!edits.trySend(Edit(save, result)).isSuccess) {
            result.completeExceptionally(IllegalStateException("OCR editor is closed"))
        }
        return result
    }

    fun close() {
        edits.close()
    }

    suspend fun join() {
        worker.join()
    }
}
