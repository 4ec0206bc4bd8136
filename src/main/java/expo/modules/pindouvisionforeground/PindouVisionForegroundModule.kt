package expo.modules.pindouvisionforeground

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.Subject
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class PindouVisionForegroundModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PindouVisionForeground")

    AsyncFunction("isRemoveBackgroundSupported") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    AsyncFunction("analyzeForegroundInstances") { uriString: String ->
      val bitmap = loadBitmap(uriString)
      // Subject ids are positions in this result, so ids passed back later only match if
      // segmenting the same image returns subjects in the same order.
      val result = runSubjectSegmentation(bitmap)
      // Boxes are fractions of the bitmap size, e.g. startX 100 in a 400-pixel-wide image gives x
      // 0.25.
      val instances = result.subjects.mapIndexed { index, subject ->
        mapOf(
          "id" to subjectId(index),
          "x" to subject.startX.toDouble() / bitmap.width.toDouble(),
          "y" to subject.startY.toDouble() / bitmap.height.toDouble(),
          "width" to subject.width.toDouble() / bitmap.width.toDouble(),
          "height" to subject.height.toDouble() / bitmap.height.toDouble(),
        )
      }

      mapOf(
        "imageWidth" to bitmap.width,
        "imageHeight" to bitmap.height,
        "instances" to instances,
      )
    }

    AsyncFunction("exportForegroundCutout") { uriString: String, selectedInstanceIds: List<Int> ->
      if (selectedInstanceIds.isEmpty()) {
        throw IllegalArgumentException("请至少保留一个主体")
      }

      // Segmentation runs again here, so the ids from analyzeForegroundInstances must still point
      // to the same subjects.
      val source = loadBitmap(uriString).toArgb8888()
      val result = runSubjectSegmentation(source)
      val cutout = makeCutoutBitmap(source, result.subjects, selectedInstanceIds.toSet())
      writePng(cutout)
    }

    AsyncFunction("foregroundInstanceIdsAtNormalizedPoint") { uriString: String, x: Double, y: Double ->
      if (x < 0.0 || x > 1.0 || y < 0.0 || y > 1.0) return@AsyncFunction emptyList<Int>()

      val bitmap = loadBitmap(uriString)
      val result = runSubjectSegmentation(bitmap)
      // Rounding x = 1.0 gives width, so the point is clamped to the last pixel.
      val targetX = (x * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 1)
      val targetY = (y * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 1)

      result.subjects.mapIndexedNotNull { index, subject ->
        if (subjectContainsPoint(subject, targetX, targetY)) {
          subjectId(index)
        } else {
          null
        }
      }
    }
  }

  private fun loadBitmap(uriString: String): Bitmap {
    val cleaned = uriString.trim()
    require(cleaned.isNotEmpty()) { "无效的图片地址" }

    val uri = Uri.parse(cleaned)
    val stream: InputStream? = when (uri.scheme?.lowercase()) {
      // A string with no scheme is treated as a plain file path.
      null, "" -> FileInputStream(File(cleaned))
      "file" -> FileInputStream(File(uri.path ?: ""))
      else -> appContext.reactContext?.contentResolver?.openInputStream(uri)
    }

    // The stream is null when there is no React context, or when the content resolver cannot open
    // the URI.
    if (stream == null) throw IllegalArgumentException("无法读取图片")

    return stream.use { input ->
      BitmapFactory.decodeStream(input) ?: throw IllegalArgumentException("无法解码图片")
    }
  }

  private fun makeOptions(): SubjectSegmenterOptions {
    return SubjectSegmenterOptions.Builder()
      .enableMultipleSubjects(
        SubjectSegmenterOptions.SubjectResultOptions.Builder()
          .enableConfidenceMask()
          .build(),
      )
      .build()
  }

  private fun runSubjectSegmentation(bitmap: Bitmap): SubjectSegmentationResult {
    val context = appContext.reactContext
      ?: throw IllegalStateException("当前 Android 设备暂不支持本地去除背景")
    val availability = GoogleApiAvailability.getInstance()
      .isGooglePlayServicesAvailable(context)

    if (availability != ConnectionResult.SUCCESS) {
      throw IllegalStateException("当前 Android 设备暂不支持本地去除背景")
    }

    // Each call gets a new client, and finally closes it even when the await times out or fails.
    val segmenter = SubjectSegmentation.getClient(makeOptions())
    try {
      // Rotation 0 keeps mask coordinates in the decoded bitmap's own orientation.
      val input = InputImage.fromBitmap(bitmap, 0)
      // This blocks the calling thread for up to 30 seconds, then throws.
      return Tasks.await(segmenter.process(input), 30, TimeUnit.SECONDS)
    } finally {
      segmenter.close()
    }
  }

  private fun makeCutoutBitmap(
    source: Bitmap,
    subjects: List<Subject>,
    selectedIds: Set<Int>,
  ): Bitmap {
    val width = source.width
    val height = source.height
    val size = width * height
    val sourcePixels = IntArray(size)
    // Pixels left at 0 are fully transparent, which covers unselected subjects and the background.
    val outputPixels = IntArray(size) { 0 }
    source.getPixels(sourcePixels, 0, width, 0, 0, width, height)

    subjects.forEachIndexed { index, subject ->
      if (!selectedIds.contains(subjectId(index))) return@forEachIndexed

      val mask = subjectConfidenceMask(subject) ?: return@forEachIndexed
      val subjectWidth = max(1, subject.width)
      val subjectHeight = max(1, subject.height)
      // The mask is local to the subject, row-major with subjectWidth as the stride. It is capped
      // at the buffer size so a short buffer is never read past its end.
      val maskCount = min(mask.capacity(), subjectWidth * subjectHeight)

      for (localY in 0 until subjectHeight) {
        val targetY = subject.startY + localY
        if (targetY !in 0 until height) continue

        for (localX in 0 until subjectWidth) {
          val targetX = subject.startX + localX
          if (targetX !in 0 until width) continue

          val maskIndex = localY * subjectWidth + localX
          if (maskIndex >= maskCount) continue

          val confidence = mask.get(maskIndex)
          // Treat weak mask areas as background.
          if (confidence <= 0.45f) continue

          val targetIndex = targetY * width + targetX
          val sourceColor = sourcePixels[targetIndex]
          // Source alpha is scaled by confidence: opaque 255 at confidence 0.8 gives 204. The
          // lowest kept value, 0.46, gives about 117.
          val alpha = (
            (Color.alpha(sourceColor) / 255f * confidence).coerceIn(0f, 1f) * 255f
            ).roundToInt()
          // Where subjects overlap, the later subject overwrites the earlier pixel.
          outputPixels[targetIndex] = Color.argb(
            alpha,
            Color.red(sourceColor),
            Color.green(sourceColor),
            Color.blue(sourceColor),
          )
        }
      }
    }

    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
      it.setPixels(outputPixels, 0, width, 0, 0, width, height)
    }
  }

  private fun subjectContainsPoint(subject: Subject, px: Int, py: Int): Boolean {
    if (
      px < subject.startX ||
      py < subject.startY ||
      px >= subject.startX + subject.width ||
      py >= subject.startY + subject.height
    ) {
      return false
    }

    // Without a mask, a hit inside the bounding box counts as a hit on the subject.
    val mask = subjectConfidenceMask(subject) ?: return true
    val localX = px - subject.startX
    val localY = py - subject.startY
    val index = localY * max(1, subject.width) + localX
    return index in 0 until mask.capacity() && mask.get(index) > 0.45f
  }

  private fun writePng(bitmap: Bitmap): String {
    val context = appContext.reactContext
      ?: throw IllegalStateException("无法访问缓存目录")
    val outputFile = File(context.cacheDir, "pindou-cutout-${UUID.randomUUID()}.png")

    FileOutputStream(outputFile).use { output ->
      val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
      check(success) { "无法编码 PNG" }
    }

    return Uri.fromFile(outputFile).toString()
  }

  private fun Bitmap.toArgb8888(): Bitmap {
    if (config == Bitmap.Config.ARGB_8888 && isMutable) return this
    return copy(Bitmap.Config.ARGB_8888, false)
  }

  /**
   * A mask that cannot be read is treated as missing. The cutout then skips that subject, while
   * the point test falls back to its box.
   */
  private fun subjectConfidenceMask(subject: Subject): java.nio.FloatBuffer? {
    return try {
      subject.confidenceMask
    } catch (_: Throwable) {
      null
    }
  }

  private fun subjectId(index: Int): Int = index + 1
}
