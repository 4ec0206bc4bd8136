// Stand-in for ML Kit's subject segmentation (Google's repository can't be reached here). In place of
// the model, the subjects are the connected regions (side by side neighbours) of pixels that differ
// from the background colour, the top-left pixel's; transparent pixels are background too. They
// come in scan order; each mask holds 1 on the subject's own pixels and 0 elsewhere in its box.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.nio.FloatBuffer
import java.util.concurrent.FutureTask

object SubjectSegmentation {
  @JvmStatic
  fun getClient(options: SubjectSegmenterOptions) = SubjectSegmenter(options)
}

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) {
  fun process(image: InputImage) = Task(FutureTask { segment(image) }.apply { run() })

  fun close() {}

  private fun segment(image: InputImage): SubjectSegmentationResult {
    val bitmap = image.bitmap
    val width = bitmap.width
    val pixels = IntArray(width * bitmap.height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.height)
    val background = pixels[0]
    val taken = BooleanArray(pixels.size) { pixels[it] == background || Color.alpha(pixels[it]) == 0 }
    val subjects = ArrayList<Subject>()
    val withMask = options.multipleSubjects?.confidenceMask == true
    for (start in pixels.indices) {
      if (taken[start]) continue
      taken[start] = true
      val region = arrayListOf(start)
      var next = 0
      while (next < region.size) {
        val p = region[next++]
        val x = p % width
        for (q in intArrayOf(if (x > 0) p - 1 else -1, if (x < width - 1) p + 1 else -1, p - width, p + width)) {
          if (q in pixels.indices && !taken[q]) {
            taken[q] = true
            region += q
          }
        }
      }
      val left = region.minOf { it % width }
      val top = region.first() / width
      val boxWidth = region.maxOf { it % width } - left + 1
      val boxHeight = region.maxOf { it / width } - top + 1
      val mask = FloatArray(boxWidth * boxHeight)
      region.forEach { mask[(it / width - top) * boxWidth + it % width - left] = 1f }
      subjects += Subject(left, top, boxWidth, boxHeight, if (withMask) FloatBuffer.wrap(mask) else null)
    }
    return SubjectSegmentationResult(subjects)
  }
}
