package expo.modules.pindouvisionforeground

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

private const val MASK_THRESHOLD = 0.45f
private const val REMOVE_BACKGROUND_MESSAGE = "当前 Android 设备暂不支持本地去除背景"

class PindouVisionForegroundModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PindouVisionForeground")

    Events("onProgress")

    Function("getSupportInfo") {
      PindouForegroundSupport.getSupportInfo(appContext.reactContext)
    }

    AsyncFunction("mattePhoto") { imageUri: String, optionsMap: Map<String, Any?> ->
      val context = appContext.reactContext
      if (context == null || !PindouForegroundSupport.isSupported(context)) {
        throw IllegalStateException(REMOVE_BACKGROUND_MESSAGE)
      }

      val uri = Uri.parse(imageUri)
      if (uri.scheme != "file") {
        throw IllegalArgumentException("只支持本地图片路径")
      }

      val detail = extractDetail(context, uri, optionsMap)
      val foregroundBitmap = applyAlphaMask(detail.bitmap, detail.mask)
      val croppedBitmap = cropVisibleBitmap(foregroundBitmap, detail.mask, detail.maskSize)
      val outputFile = createForegroundOutputFile(context)

      // If the save fails, the partly written file is removed and the original error is rethrown.
      try {
        saveBitmap(croppedBitmap, outputFile)
      } catch (error: Throwable) {
        discardSilently(outputFile)
        throw error
      }

      // cropRect is always null here, even though the bitmap was cropped.
      mapOf(
        "imagePath" to outputFile.absolutePath,
        "cropRect" to null,
        "sourceWidth" to detail.sourceWidth,
        "sourceHeight" to detail.sourceHeight,
      )
    }
  }
}

private fun extractDetail(
  context: Context,
  uri: Uri,
  optionsMap: Map<String, Any?>,
): PindouForegroundDetail {
  val region = optionsMap["region"]
  val regionMap = region as? Map<*, *>

  // A region overrides everything else: points and boxes are ignored. Missing region fields
  // default to 0, 0, 1, 1 and the focus point defaults to 0.5, 0.5.
  if (regionMap != null) {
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

  // A single point or points on one line give zero area, so no hit bounds are used and the raw
  // hints are passed on instead.
  val hasHitBounds =
    minX != null &&
      minY != null &&
      maxX != null &&
      maxY != null &&
      maxX!! > minX!! &&
      maxY!! > minY!!

  // With hit bounds, only the bounds reach buildDetail. Without them, the raw points and boxes go
  // through, and both lists may be empty.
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

private fun Any?.toPointList(): List<PindouSegmentationPoint> {
  val rawPoints = this as? List<*>
  if (rawPoints.isNullOrEmpty()) {
    return emptyList()
  }
  // Non-map entries are dropped. The NaN fallback drops any entry with a missing or non-numeric
  // coordinate.
  return rawPoints.mapNotNull { rawPoint ->
    val point = rawPoint as? Map<*, *> ?: return@mapNotNull null
    PindouSegmentationPoint(
      x = toFloat(point["x"], Float.NaN),
      y = toFloat(point["y"], Float.NaN),
    ).takeIf { it.x.isFinite() && it.y.isFinite() }
  }
}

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
 * Strings and other non-numeric values, including numeric text, yield the fallback.
 */
private fun toFloat(value: Any?, fallback: Float): Float {
  return when (value) {
    is Float -> value
    is Number -> value.toFloat()
    else -> fallback
  }
}

private fun createForegroundOutputFile(context: Context): File {
  val directory = File(context.cacheDir, "pindou_vision_foreground").apply {
    mkdirs()
  }
  return File(directory, "android-foreground-${System.currentTimeMillis()}.png")
}

private fun saveBitmap(bitmap: Bitmap, outputFile: File) {
  var outputStream: FileOutputStream? = null
  try {
    outputStream = FileOutputStream(outputFile)
    val bytes = ByteArrayOutputStream()
    try {
      // Compressing into memory first means a failed compress throws before any bytes are written.
      // The empty file that was already opened is still deleted by the caller.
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
 * Errors from the delete are swallowed so they cannot replace the error being rethrown.
 */
private fun discardSilently(file: File) {
  try {
    if (file.exists()) {
      file.delete()
    }
  } catch (_: Throwable) {
  }
}
