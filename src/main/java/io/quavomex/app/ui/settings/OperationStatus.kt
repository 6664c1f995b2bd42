/*
 * Turns operation results into strings for storage and back into localized messages. Each builder
 * writes a fixed prefix followed by a JSON object with a kind and a detail, usually the error
 * message. syncReport adds four counts to that object. render reverses the process: unprefixed
 * strings go straight to UiLabels.text, and prefixed ones are parsed and matched on kind. Unknown
 * kinds, malformed JSON and missing required fields all produce the generic unavailable message
 * instead of throwing.
 */
package io.quavomex.app.ui.settings

import android.content.Context
import org.json.JSONObject

internal object OperationStatus {
    /**
     * render matches this prefix exactly, so any string that does not start with it is treated as
     * a plain label.
     */
    private const val PREFIX = "quavomex-status-v1:"
    /**
     * The detail defaults to empty so syncReport can leave it out. JSONObject.put returns the same
     * object, which lets callers chain further fields.
     */
    private fun value(kind: String, detail: String = "") = JSONObject()
        .put("kind", kind).put("detail", detail)
    fun backupSaved(name: String) = PREFIX + value("backupSaved", name)
    /**
     * A null error message is stored as an empty detail, not the text "null".
     */
    fun backupFailure(error: Throwable) = PREFIX + value("backupFailure", error.message.orEmpty())
    fun syncFailure(error: Throwable) = PREFIX + value("syncFailure", error.message.orEmpty())
    fun syncStopped(error: Throwable) = PREFIX + value("syncStopped", error.message.orEmpty())
    fun folderFailure(error: Throwable) = PREFIX + value("folderFailure", error.message.orEmpty())
    fun folderPermissionFailure(error: Throwable) = PREFIX + value(
        "folderPermissionFailure", error.message.orEmpty()
    )
    fun conflictFailure(error: Throwable) = PREFIX + value(
        "conflictFailure", error.message.orEmpty()
    )
    fun syncReport(uploaded: Int, received: Int, conflicts: Int, deletions: Int): String {
        // A negative count throws IllegalArgumentException before any string is built.
        require(
            listOf(uploaded, received, conflicts, deletions).all { it >= 0 }
        )
        return PREFIX + value("syncReport")
            .put("uploaded", uploaded).put("received", received)
            .put("conflicts", conflicts).put("deletions", deletions)
    }
    fun render(context: Context, stored: String): String {
        if (!stored.startsWith(PREFIX)) return UiLabels.text(context, stored)
        return try {
            val data = JSONObject(stored.removePrefix(PREFIX))
            // optString yields an empty detail when the field is absent, while getString and
            // getInt throw and fall into the catch below.
            val detail = data.optString("detail")
            // For example, kind syncReport with counts 3, 1, 0, 2 reads "3 uploaded, 1 received, 0
            // conflicts. 2 local deletions kept local…".
            when (data.getString("kind")) {
                "backupSaved" -> UiLabels.format(
                    context, "Verified copy saved: %1\$s. Provider handles cloud upload.", detail
                )
                "backupFailure" -> UiLabels.format(
                    context, "Backup failed: %1\$s", detail.renderError(context)
                )
                "syncReport" -> UiLabels.format(
                    context,
                    "Provider sync checked: %1\$d uploaded, %2\$d received, %3\$d conflicts. " +
                        "%4\$d local deletions kept local. Cloud upload timing is controlled " +
                        "by the provider.", data.getInt("uploaded"), data.getInt("received"),
                    data.getInt("conflicts"), data.getInt("deletions")
                )
                "syncFailure" -> UiLabels.format(
                    context,
                    "Sync failed. No conflict was chosen automatically. %1\$s",
                    detail.renderError(context)
                )
                "conflictFailure" -> UiLabels.format(
                    context,
                    "Could not finish conflict choice: %1\$s. Existing versions are kept. " +
                        "Sync again.",
                    detail.renderError(context)
                )
                "syncStopped" -> UiLabels.format(
                    context,
                    "Sync stopped: %1\$s. Retry after checking the folder and connection.",
                    detail.renderError(context)
                )
                "folderFailure" -> UiLabels.format(
                    context, "Cannot use this folder: %1\$s", detail.renderError(context)
                )
                "folderPermissionFailure" -> UiLabels.format(
                    context, "Folder permission failed: %1\$s", detail.renderError(context)
                )
                else -> null
            }
        } catch (e: Exception) {
            // A parse or lookup error maps to null, as an unknown kind does, so both reach the
            // same fallback text.
            null
        } ?: UiLabels.text(
            context,
            "Previous operation status is unavailable. Run the operation again to check."
        )
    }
    /**
     * The stored text is wrapped in an exception so it goes through the same UiLabels.failure
     * formatting as a thrown error.
     */
    private fun String.renderError(context: Context) =
        UiLabels.failure(context, IllegalStateException(this))
}
