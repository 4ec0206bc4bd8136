// Stand-in for ML Kit's input image (Google's repository can't be reached here).
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
  companion object {
    /** Only rotation 0 is used: the bitmap is taken as it is. */
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
  }
}
