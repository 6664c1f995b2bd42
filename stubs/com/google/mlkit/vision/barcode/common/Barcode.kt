// Stand-in for ML Kit's Barcode (barcode scanning's native code cannot run on this JVM): only the
// members the app calls; filled by the BarcodeScanning stand-in from ZXing's results.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_UNKNOWN = 0
        const val FORMAT_QR_CODE = 1
        const val FORMAT_CODE_128 = 2
        const val FORMAT_CODE_39 = 3
        const val FORMAT_CODE_93 = 4
        const val FORMAT_CODABAR = 5
        const val FORMAT_DATA_MATRIX = 6
        const val FORMAT_EAN_13 = 7
        const val FORMAT_EAN_8 = 8
        const val FORMAT_ITF = 9
        const val FORMAT_UPC_A = 10
        const val FORMAT_UPC_E = 11
        const val FORMAT_PDF417 = 12
        const val FORMAT_AZTEC = 13
    }
}
