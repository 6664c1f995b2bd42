/*
 * Runs load and stores the preview it returns in the caller-held pending reference.
 */
package io.quavomex.app.util

import kotlin.jvm.internal.Ref

internal suspend fun loadOwnedPreview(pending: Ref.ObjectRef<DocumentSync.Preview?>, load: suspend () -> DocumentSync.Preview) {
    pending.element = load()
}
