// Stand-in for ML Kit's subject segmentation result: the subjects, each with its box in pixels and,
// when asked for, a confidence mask over that box (row by row, one value per pixel).
package com.google.mlkit.vision.segmentation.subject

import java.nio.FloatBuffer

class SubjectSegmentationResult internal constructor(val subjects: List<Subject>)

class Subject internal constructor(
  val startX: Int,
  val startY: Int,
  val width: Int,
  val height: Int,
  val confidenceMask: FloatBuffer?,
)
