// Stand-in for ML Kit's Japanese text recognizer options (see com.google.mlkit.vision.text.TextRecognition):
// read by Tesseract's "jpn" model.
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.RecognizerScript

class JapaneseTextRecognizerOptions private constructor() : RecognizerScript("jpn") {
    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
