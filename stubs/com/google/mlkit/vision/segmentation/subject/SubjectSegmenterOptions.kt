// Stand-in for ML Kit's subject segmentation options.
package com.google.mlkit.vision.segmentation.subject

class SubjectSegmenterOptions private constructor(internal val multipleSubjects: SubjectResultOptions?) {
  /**
   * Unlike ML Kit's builder, this one offers only enableMultipleSubjects, without the foreground
   * mask or bitmap options, and the stub segmenter reads only whether confidence masks were asked
   * for.
   */
  class Builder {
    private var multipleSubjects: SubjectResultOptions? = null

    fun enableMultipleSubjects(options: SubjectResultOptions) = apply { multipleSubjects = options }

    fun build() = SubjectSegmenterOptions(multipleSubjects)
  }

  class SubjectResultOptions private constructor(internal val confidenceMask: Boolean) {
    class Builder {
      private var confidenceMask = false

      fun enableConfidenceMask() = apply { confidenceMask = true }

      fun build() = SubjectResultOptions(confidenceMask)
    }
  }
}
