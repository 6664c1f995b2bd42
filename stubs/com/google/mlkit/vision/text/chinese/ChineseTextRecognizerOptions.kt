// Stand-in for ML Kit's Chinese text recognizer options (see com.google.mlkit.vision.text.TextRecognition):
// read by Tesseract's "chi_sim" model.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.RecognizerScript

class ChineseTextRecognizerOptions private constructor() : RecognizerScript("chi_sim") {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
