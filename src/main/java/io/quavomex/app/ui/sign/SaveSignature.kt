/*
 * Hands the signature bitmap and target directory to Signatures.save.
 */
package io.quavomex.app.ui.sign

import android.graphics.Bitmap
import io.quavomex.app.util.Signatures
import java.io.File

internal suspend fun saveSignature(copy: Bitmap, signatureDir: File) = Signatures.save(copy, signatureDir)
