// Stand-in for ML Kit's Latin text recognizer options (see com.google.mlkit.vision.text.TextRecognition):
// read by Tesseract's "eng" model.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.RecognizerScript

class TextRecognizerOptions private constructor() : RecognizerScript("eng") {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
