// Stand-in for ML Kit's Devanagari text recognizer options (see com.google.mlkit.vision.text.TextRecognition):
// read by Tesseract's "hin" model.
package com.google.mlkit.vision.text.devanagari

import com.google.mlkit.vision.text.RecognizerScript

class DevanagariTextRecognizerOptions private constructor() : RecognizerScript("hin") {
    class Builder {
        fun build() = DevanagariTextRecognizerOptions()
    }
}
