/*
 * Lets a caller fill a temporary file in the target's folder, then renames it onto the target only
 * if the block returns normally.
 */
package io.quavomex.app.util

import java.io.File

object AtomicOutput {
    fun write(output: File, block: (File) -> Unit) {
        val parent = output.absoluteFile.parentFile ?: error("Cannot create export folder")
        require(parent.isDirectory || parent.mkdirs()) { "Cannot create export folder" }
        val temporary = File.createTempFile(".${output.name}.", ".pending", parent)
        try {
            block(temporary)
            require(temporary.renameTo(output)) { "Cannot save exported file" }
        } finally {
            // After a successful rename nothing remains here, and after a failure this removes the
            // leftover.
            temporary.delete()
        }
    }
}
