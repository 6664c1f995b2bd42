// Stand-in for ML Kit's Korean text recognizer options (see com.google.mlkit.vision.text.TextRecognition):
// read by Tesseract's "kor" model.
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.RecognizerScript

class KoreanTextRecognizerOptions private constructor() : RecognizerScript("kor") {
    class Builder {
        fun build() = KoreanTextRecognizerOptions()
    }
}
