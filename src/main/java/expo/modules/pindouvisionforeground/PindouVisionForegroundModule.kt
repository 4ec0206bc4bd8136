/*
 * Removes image backgrounds on Android through an Expo module backed by ML Kit subject
 * segmentation. mattePhoto hands the file and its hints to PindouForegroundSupport, which returns
 * a bitmap with a full-image mask. That result is then alpha-masked, cropped to the visible pixels
 * and saved as a PNG under the cache folder. The other three async functions decode the image with
 * loadBitmap and run runSubjectSegmentation again on every call. They read each subject's own
 * confidence mask to return normalised boxes, to write a PNG of the chosen subjects, or to list
 * the subjects under a point. Subject ids are list index plus one, so ids from one call match
 * later calls only by position.
 */
package expo.modules.pindouvisionforeground

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Size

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

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Every mask test here needs a value strictly above this cutoff, so a confidence of exactly 0.45
 * counts as background.
 */
private const val MASK_THRESHOLD = 0.45f
/**
 * Internal so that other files in the module can throw the same unsupported message.
 */
internal const val REMOVE_BACKGROUND_MESSAGE = "当前 Android 设备暂不支持本地去除背景"

class PindouVisionForegroundModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PindouVisionForeground")

    Events("onProgress")

    // Synchronous, and it returns whatever PindouForegroundSupport reports for the current
    // context, which may be null.
    Function("getSupportInfo") {
      PindouForegroundSupport.getSupportInfo(appContext.reactContext)
    }

    AsyncFunction("mattePhoto") { imageUri: String, optionsMap: Map<String, Any?> ->
      val context = appContext.reactContext
      // Fails before the file is opened when there is no context or the support check fails.
      if (context == null || !PindouForegroundSupport.isSupported(context)) {
        throw IllegalStateException(REMOVE_BACKGROUND_MESSAGE)
      }

      val uri = Uri.parse(imageUri)
      // Only file: URIs get through here, while loadBitmap also accepts bare paths and content
      // URIs.
      if (uri.scheme != "file") {
        throw IllegalArgumentException("只支持本地图片路径")
      }

      // The crop reads the same mask that was applied to the full bitmap, so the mask must share
      // the bitmap's pixel grid.
      val detail = extractDetail(context, uri, optionsMap)
      val foregroundBitmap = applyAlphaMask(detail.bitmap, detail.mask)
      val croppedBitmap = cropVisibleBitmap(foregroundBitmap, detail.mask, detail.maskSize)
      val outputFile = createForegroundOutputFile(context)

      // If encoding or writing throws, the partial file is deleted and the original error is
      // rethrown unchanged.
      try {
        saveBitmap(croppedBitmap, outputFile)
      } catch (error: Throwable) {
        discardSilently(outputFile)
        throw error
      }

      // sourceWidth and sourceHeight come from the detail, not from the cropped output, and
      // cropRect is always null.
      mapOf(
        "imagePath" to outputFile.absolutePath,
        "cropRect" to null,
        "sourceWidth" to detail.sourceWidth,
        "sourceHeight" to detail.sourceHeight,
      )
    }

    // This checks only Play services and never asks PindouForegroundSupport, so it can return true
    // where mattePhoto still throws.
    AsyncFunction("isRemoveBackgroundSupported") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    // Boxes are fractions of the decoded size, so a subject at startX 100 with width 200 in a 400
    // px wide image gives x 0.25 and width 0.5.
    AsyncFunction("analyzeForegroundInstances") { uriString: String ->
      val bitmap = loadBitmap(uriString)
      val result = runSubjectSegmentation(appContext.reactContext, bitmap)
      val instances = result.subjects.mapIndexed { index, subject ->
        mapOf(
          "id" to subjectId(index),
          "x" to subject.startX.toDouble() / bitmap.width,
          "y" to subject.startY.toDouble() / bitmap.height,
          "width" to subject.width.toDouble() / bitmap.width,
          "height" to subject.height.toDouble() / bitmap.height,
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

      // Segmentation runs again here, so the selected ids are matched by index against this new
      // subject list.
      val source = loadBitmap(uriString).toArgb8888()
      val result = runSubjectSegmentation(appContext.reactContext, source)
      val cutout = makeCutoutBitmap(source, result.subjects, selectedInstanceIds.toSet())
      writePng(cutout)
    }

    // A point outside the unit square returns an empty list without loading the image.
    AsyncFunction("foregroundInstanceIdsAtNormalizedPoint") { uriString: String, x: Double, y: Double ->
      if (x < 0.0 || x > 1.0 || y < 0.0 || y > 1.0) return@AsyncFunction emptyList<Int>()

      val bitmap = loadBitmap(uriString)
      val result = runSubjectSegmentation(appContext.reactContext, bitmap)
      // Rounding can reach the image size itself, so x = 1.0 on a 400 px width gives 400, which is
      // clamped to 399.
      val targetX = (x * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 1)
      val targetY = (y * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 1)

      // Every subject that contains the point is returned, so overlapping subjects yield several
      // ids.
      result.subjects.mapIndexedNotNull { index, subject ->
        if (subjectContainsPoint(subject, targetX, targetY)) {
          subjectId(index)
        } else {
          null
        }
      }
    }
  }

  /**
   * A path with no scheme or an empty scheme is opened as a file, and file: URIs open their path.
   * Any other scheme goes through the content resolver, and a missing context there ends in the
   * cannot-read error.
   */
  private fun loadBitmap(uriString: String): Bitmap {
    val cleaned = uriString.trim()
    require(cleaned.isNotEmpty()) { "无效的图片地址" }

    val uri = Uri.parse(cleaned)
    val stream: InputStream? = when (uri.scheme?.lowercase()) {
      null, "" -> FileInputStream(File(cleaned))
      "file" -> FileInputStream(File(uri.path ?: ""))
      else -> appContext.reactContext?.contentResolver?.openInputStream(uri)
    }

    if (stream == null) throw IllegalArgumentException("无法读取图片")

    // use closes the stream even when decoding fails and throws.
    return stream.use { input ->
      BitmapFactory.decodeStream(input) ?: throw IllegalArgumentException("无法解码图片")
    }
  }

  /**
   * The output starts fully transparent and only selected subjects are painted into it. Each mask
   * covers just its subject's box, indexed as localY * width + localX and placed in the image by
   * startX and startY.
   */
  private fun makeCutoutBitmap(
    source: Bitmap,
    subjects: List<Subject>,
    selectedIds: Set<Int>,
  ): Bitmap {
    val width = source.width
    val height = source.height
    val size = width * height
    val sourcePixels = IntArray(size)
    val outputPixels = IntArray(size)
    source.getPixels(sourcePixels, 0, width, 0, 0, width, height)

    // Subjects are painted in list order, so where selected boxes overlap, the later subject's
    // value replaces the earlier one.
    subjects.forEachIndexed { index, subject ->
      if (!selectedIds.contains(subjectId(index))) return@forEachIndexed

      // A subject whose mask cannot be read adds nothing to the cutout.
      val mask = subjectConfidenceMask(subject) ?: return@forEachIndexed
      val subjectWidth = max(1, subject.width)
      val subjectHeight = max(1, subject.height)
      // Reads are capped at the smaller of the buffer capacity and the box area, so a short buffer
      // is never read past its end.
      val maskCount = min(mask.capacity(), subjectWidth * subjectHeight)

      for (localY in 0 until subjectHeight) {
        val targetY = subject.startY + localY
        // Box rows and columns that fall outside the image are clipped rather than wrapped.
        if (targetY !in 0 until height) continue

        for (localX in 0 until subjectWidth) {
          val targetX = subject.startX + localX
          if (targetX !in 0 until width) continue

          val maskIndex = localY * subjectWidth + localX
          if (maskIndex >= maskCount) continue

          val confidence = mask.get(maskIndex)
          // Treat weak mask areas as background.
          if (confidence <= MASK_THRESHOLD) continue

          val targetIndex = targetY * width + targetX
          val sourceColor = sourcePixels[targetIndex]
          // The source alpha is scaled by confidence, so alpha 255 at confidence 0.8 gives 204,
          // and at 0.5 gives 127.5, which rounds to 128.
          val alpha = (
            (Color.alpha(sourceColor) / 255f * confidence).coerceIn(0f, 1f) * 255f
            ).roundToInt()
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

  private fun writePng(bitmap: Bitmap): String {
    val context = appContext.reactContext
      ?: throw IllegalStateException("无法访问缓存目录")
    val outputFile = File(context.cacheDir, "pindou-cutout-${UUID.randomUUID()}.png")

    FileOutputStream(outputFile).use { output ->
      val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
      // The check runs inside use, so the stream is closed before the exception propagates, and
      // the file is left in place.
      check(success) { "无法编码 PNG" }
    }

    return Uri.fromFile(outputFile).toString()
  }

  /**
   * Returns the receiver itself when it is already ARGB_8888 and mutable; otherwise it returns an
   * immutable copy.
   */
  private fun Bitmap.toArgb8888(): Bitmap {
    if (config == Bitmap.Config.ARGB_8888 && isMutable) return this
    return copy(Bitmap.Config.ARGB_8888, false)
  }

  /**
   * Ids are 1-based, so the subject at index 0 has id 1.
   */
  private fun subjectId(index: Int): Int = index + 1
}

/**
 * Asks for several subjects, each with its own confidence mask.
 */
private fun makeOptions(): SubjectSegmenterOptions {
  return SubjectSegmenterOptions.Builder()
    .enableMultipleSubjects(
      SubjectSegmenterOptions.SubjectResultOptions.Builder()
        .enableConfidenceMask()
        .build(),
    )
    .build()
}

/**
 * A new client is built for each call and closed in finally. The call blocks its thread for up to
 * 30 seconds, and Tasks.await throws if the task fails or times out.
 */
internal fun runSubjectSegmentation(reactContext: Context?, bitmap: Bitmap): SubjectSegmentationResult {
  val context = reactContext
    ?: throw IllegalStateException(REMOVE_BACKGROUND_MESSAGE)
  val availability = GoogleApiAvailability.getInstance()
    .isGooglePlayServicesAvailable(context)

  if (availability != ConnectionResult.SUCCESS) {
    throw IllegalStateException(REMOVE_BACKGROUND_MESSAGE)
  }

  val segmenter = SubjectSegmentation.getClient(makeOptions())
  try {
    // Rotation 0 means the bitmap is treated as already upright.
    val input = InputImage.fromBitmap(bitmap, 0)
    return Tasks.await(segmenter.process(input), 30, TimeUnit.SECONDS)
  } finally {
    segmenter.close()
  }
}

/**
 * Right and bottom edges are exclusive. A point inside the box is then checked against the mask,
 * and with no readable mask the whole box counts as a hit.
 */
internal fun subjectContainsPoint(subject: Subject, px: Int, py: Int): Boolean {
  if (
    px < subject.startX ||
    py < subject.startY ||
    px >= subject.startX + subject.width ||
    py >= subject.startY + subject.height
  ) {
    return false
  }

  val mask = subjectConfidenceMask(subject) ?: return true
  val localX = px - subject.startX
  val localY = py - subject.startY
  // For a subject at startX 10, startY 20 with width 50, the point (15, 22) becomes local (5, 2)
  // and index 2 * 50 + 5 = 105.
  val index = localY * max(1, subject.width) + localX
  return index in 0 until mask.capacity() && mask.get(index) > MASK_THRESHOLD
}

/**
 * Any throw while reading the mask becomes null. Callers treat null differently: the cutout skips
 * the subject, while the point test accepts the whole box.
 */
internal fun subjectConfidenceMask(subject: Subject): java.nio.FloatBuffer? {
  return try {
    subject.confidenceMask
  } catch (_: Throwable) {
    null
  }
}

private fun extractDetail(
  context: Context,
  uri: Uri,
  optionsMap: Map<String, Any?>,
): PindouForegroundDetail {
  // When a region map is present, only the region and the focus point are used, and points and
  // boxes are ignored.
  val regionMap = optionsMap["region"] as? Map<*, *>

  if (regionMap != null) {
    // Missing values default to origin 0,0 and size 1 by 1.
    val regionRect = PindouRegionRect(
      originX = toFloat(regionMap["originX"], 0f),
      originY = toFloat(regionMap["originY"], 0f),
      width = toFloat(regionMap["width"], 1f),
      height = toFloat(regionMap["height"], 1f),
    )
    val options = PindouRegionForegroundOptions(
      focusPoint = PindouSegmentationPoint(
        x = toFloat(optionsMap["focusPointX"], 0.5f),
        y = toFloat(optionsMap["focusPointY"], 0.5f),
      ),
      region = regionRect,
    )
    return PindouForegroundSupport.buildRegionDetail(context, uri, options)
  }

  // These track the union of every hint point and box, and null means no hint was seen yet.
  var minX: Float? = null
  var minY: Float? = null
  var maxX: Float? = null
  var maxY: Float? = null

  // Union of all hint points and boxes; used as hit bounds when it has a non-empty area.
  optionsMap["points"].toPointList().forEach { point ->
    minX = minOf(minX ?: point.x, point.x)
    minY = minOf(minY ?: point.y, point.y)
    maxX = maxOf(maxX ?: point.x, point.x)
    maxY = maxOf(maxY ?: point.y, point.y)
  }

  optionsMap["boxes"].toRectList().forEach { box ->
    minX = minOf(minX ?: box.left, box.left)
    minY = minOf(minY ?: box.top, box.top)
    maxX = maxOf(maxX ?: box.right, box.right)
    maxY = maxOf(maxY ?: box.bottom, box.bottom)
  }

  // Both extents must be positive. A single point gives max equal to min and so no bounds, while
  // points (0.2, 0.3) and (0.6, 0.7) give bounds from 0.2 to 0.6 and from 0.3 to 0.7.
  val hasHitBounds =
    minX != null &&
      minY != null &&
      maxX != null &&
      maxY != null &&
      maxX!! > minX!! &&
      maxY!! > minY!!

  // Hints go either into hitBounds or as raw points and boxes, never both.
  val points = if (hasHitBounds) {
    emptyList()
  } else {
    optionsMap["points"].toPointList()
  }
  val boxes = if (hasHitBounds) {
    emptyList()
  } else {
    optionsMap["boxes"].toRectList()
  }

  // On this path the focus point is fixed at the centre, unlike the region path, which reads
  // focusPointX and focusPointY.
  val options = PindouForegroundOptions(
    focusPoint = PindouSegmentationPoint(x = 0.5f, y = 0.5f),
    points = points,
    boxes = boxes,
    hitBounds = if (hasHitBounds) {
      PindouSegmentationHitBounds(
        left = minX!!,
        top = minY!!,
        right = maxX!!,
        bottom = maxY!!,
      )
    } else {
      null
    },
  )
  return PindouForegroundSupport.buildDetail(context, uri, options)
}

/**
 * Entries that are not maps are dropped. So are points with a missing or non-numeric coordinate,
 * because the NaN fallback fails isFinite.
 */
private fun Any?.toPointList(): List<PindouSegmentationPoint> {
  val rawPoints = this as? List<*>
  if (rawPoints.isNullOrEmpty()) {
    return emptyList()
  }
  return rawPoints.mapNotNull { rawPoint ->
    val point = rawPoint as? Map<*, *> ?: return@mapNotNull null
    PindouSegmentationPoint(
      x = toFloat(point["x"], Float.NaN),
      y = toFloat(point["y"], Float.NaN),
    ).takeIf { it.x.isFinite() && it.y.isFinite() }
  }
}

/**
 * Entries are filtered the same way, and the order of left against right or top against bottom is
 * not checked.
 */
private fun Any?.toRectList(): List<PindouRectHint> {
  val rawRects = this as? List<*>
  if (rawRects.isNullOrEmpty()) {
    return emptyList()
  }
  return rawRects.mapNotNull { rawRect ->
    val rect = rawRect as? Map<*, *> ?: return@mapNotNull null
    PindouRectHint(
      left = toFloat(rect["left"], Float.NaN),
      top = toFloat(rect["top"], Float.NaN),
      right = toFloat(rect["right"], Float.NaN),
      bottom = toFloat(rect["bottom"], Float.NaN),
    ).takeIf {
      it.left.isFinite() &&
        it.top.isFinite() &&
        it.right.isFinite() &&
        it.bottom.isFinite()
    }
  }
}

/**
 * Any Number is converted, while strings, null and other types give the fallback.
 */
private fun toFloat(value: Any?, fallback: Float): Float {
  return when (value) {
    is Float -> value
    is Number -> value.toFloat()
    else -> fallback
  }
}

/**
 * The folder is created when absent, and the result of mkdirs is not checked.
 */
private fun createForegroundOutputFile(context: Context): File {
  val directory = File(context.cacheDir, "pindou_vision_foreground").apply {
    mkdirs()
  }
  return File(directory, "android-foreground-${System.currentTimeMillis()}.png")
}

/**
 * The PNG is encoded into memory first, so a failed compression throws before any byte is written.
 * The file itself already exists by then, and the caller deletes it.
 */
private fun saveBitmap(bitmap: Bitmap, outputFile: File) {
  var outputStream: FileOutputStream? = null
  try {
    outputStream = FileOutputStream(outputFile)
    val bytes = ByteArrayOutputStream()
    try {
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)) {
        throw IllegalStateException("抠图结果图片合成失败")
      }
      outputStream.write(bytes.toByteArray())
    } finally {
      bytes.close()
    }
    outputStream.flush()
  } finally {
    outputStream?.close()
  }
}

/**
 * Errors from the delete are swallowed so that they cannot replace the caller's original error.
 */
private fun discardSilently(file: File) {
  try {
    if (file.exists()) {
      file.delete()
    }
  } catch (_: Throwable) {
  }
}

/**
 * Keeps each pixel whose confidence is over the threshold, its alpha scaled by the confidence, and
 * makes the rest transparent, as makeCutoutBitmap does. The mask holds one value per pixel.
 */
private fun applyAlphaMask(bitmap: Bitmap, mask: FloatArray): Bitmap {
  val pixels = IntArray(bitmap.width * bitmap.height)
  bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
  for (index in pixels.indices) {
    // Alpha 255 at confidence 0.6 gives 153.
    val alpha = (Color.alpha(pixels[index]) * mask[index]).roundToInt()
    // The low 24 bits keep red, green and blue, and the scaled alpha replaces the top byte.
    pixels[index] = if (mask[index] > MASK_THRESHOLD) pixels[index] and 0xFFFFFF or (alpha shl 24) else 0
  }
  return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
}

/**
 * Crops to the box of what shows: the pixels whose confidence is over the threshold. With nothing
 * over it, the bitmap stays whole.
 */
private fun cropVisibleBitmap(bitmap: Bitmap, mask: FloatArray, maskSize: Size): Bitmap {
  // left starts past the last column so that any hit lowers it, and -1 in the others marks that
  // nothing was found yet.
  var left = maskSize.width
  var top = -1
  var right = -1
  var bottom = -1
  for (y in 0 until maskSize.height) {
    for (x in 0 until maskSize.width) {
      if (mask[y * maskSize.width + x] <= MASK_THRESHOLD) continue
      left = min(left, x)
      right = max(right, x)
      // Rows are scanned from the top down, so the first row with a hit is top and the last one is
      // bottom.
      if (top < 0) top = y
      bottom = y
    }
  }
  if (right < 0) return bitmap
  // Bounds are inclusive, so left 3 and right 7 give a width of 5.
  return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1)
}
