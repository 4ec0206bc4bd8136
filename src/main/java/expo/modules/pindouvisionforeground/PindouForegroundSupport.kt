/*
 * Builds a per-pixel foreground mask for a photo read from a file path: it decodes the image, runs
 * subject segmentation, keeps the subjects that the options choose and merges their confidence
 * masks into one mask the size of the image that was segmented. buildDetail segments the whole
 * photo, while buildRegionDetail first crops it to a region and reports the full photo's size
 * beside the crop's mask. Both end in maskDetail, which throws when no subject is left. Support is
 * decided only by whether Google Play services report SUCCESS.
 */
package expo.modules.pindouvisionforeground

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Size

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.segmentation.subject.Subject

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Message of the IllegalStateException that maskDetail throws when it is given no subjects.
 */
private const val NO_SUBJECT_MESSAGE = "未识别到可抠出的主体"

object PindouForegroundSupport {
  /** Photos can be matted where Google Play services are available, as for removing backgrounds. */
  fun isSupported(context: Context): Boolean {
    return GoogleApiAvailability.getInstance()
      .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
  }

  /**
   * A null context counts as unsupported, and then the message is REMOVE_BACKGROUND_MESSAGE, while
   * a supported device gets a null message.
   */
  fun getSupportInfo(context: Context?): Map<String, Any?> {
    val supported = context != null && isSupported(context)
    return mapOf(
      "supported" to supported,
      "message" to if (supported) null else REMOVE_BACKGROUND_MESSAGE,
    )
  }

  /**
   * Keeps the subjects that the hints choose: with hit bounds, each subject whose box meets them;
   * else each subject under a point or meeting a box; with no hints, every subject. Where the hints
   * choose none, the subject nearest the focus point is kept.
   */
  fun buildDetail(context: Context, uri: Uri, options: PindouForegroundOptions): PindouForegroundDetail {
    val bitmap = decodeBitmap(uri)
    val subjects = runSubjectSegmentation(context, bitmap).subjects
    val width = bitmap.width.toFloat()
    val height = bitmap.height.toFloat()
    // Scales the fractional rectangle to pixels and tests overlap with the subject's box, edges
    // included: on a 40-pixel-wide image, left 0 and right 0.2 give 0 to 8, which meets a box from
    // x 4 to 12, and a rectangle that only touches the box's edge also counts.
    fun meets(subject: Subject, left: Float, top: Float, right: Float, bottom: Float) =
      left * width <= subject.startX + subject.width && right * width >= subject.startX &&
        top * height <= subject.startY + subject.height && bottom * height >= subject.startY

    val hitBounds = options.hitBounds
    // Hit bounds, when given, override points and boxes completely.
    val chosen = when {
      hitBounds != null -> subjects.filter {
        meets(it, hitBounds.left, hitBounds.top, hitBounds.right, hitBounds.bottom)
      }
      options.points.isEmpty() && options.boxes.isEmpty() -> subjects
      else -> subjects.filter { subject ->
        options.points.any {
          // toPixel clamps each point into the image, so a fraction beyond 1 tests the edge pixel.
          subjectContainsPoint(subject, toPixel(it.x, bitmap.width), toPixel(it.y, bitmap.height))
        } || options.boxes.any { meets(subject, it.left, it.top, it.right, it.bottom) }
      }
    }.ifEmpty {
      // This fallback covers every branch above, and an image with no subjects yields an empty
      // list, so maskDetail throws.
      listOfNotNull(nearest(subjects, options.focusPoint.x * width, options.focusPoint.y * height))
    }
    return maskDetail(bitmap, chosen, bitmap.width, bitmap.height)
  }

  /**
   * Crops the image to the region (clamped to the image, at least one pixel) and keeps the subject
   * of the crop under the focus point, else the one nearest it.
   */
  fun buildRegionDetail(
    context: Context,
    uri: Uri,
    options: PindouRegionForegroundOptions,
  ): PindouForegroundDetail {
    val source = decodeBitmap(uri)
    val region = options.region
    val left = toPixel(region.originX, source.width)
    val top = toPixel(region.originY, source.height)
    // Width is clamped to between 1 and what remains right of left, so the crop never leaves the
    // image: on a 40-pixel-wide image, originX 0.25 and width 0.75 give left 10 and width 30.
    val width = (region.width * source.width).roundToInt().coerceIn(1, source.width - left)
    val height = (region.height * source.height).roundToInt().coerceIn(1, source.height - top)
    val bitmap = Bitmap.createBitmap(source, left, top, width, height)
    val subjects = runSubjectSegmentation(context, bitmap).subjects
    // The focus moves into the crop's coordinates and may fall outside it, in which case no
    // subject contains it and the nearest one is chosen.
    val focusX = options.focusPoint.x * source.width - left
    val focusY = options.focusPoint.y * source.height - top
    val chosen = subjects.firstOrNull {
      subjectContainsPoint(it, focusX.roundToInt(), focusY.roundToInt())
    } ?: nearest(subjects, focusX, focusY)
    // The mask covers only the crop, while the source size tells the caller how large the whole
    // photo is.
    return maskDetail(bitmap, listOfNotNull(chosen), source.width, source.height)
  }

  private fun decodeBitmap(uri: Uri): Bitmap {
    return BitmapFactory.decodeFile(uri.path) ?: throw IllegalArgumentException("无法读取图片")
  }

  /**
   * Rounds and clamps to a valid index: 0.2 of 40 gives 8, and 1.5 of 40 gives 60, clamped to 39.
   */
  private fun toPixel(fraction: Float, size: Int) = (fraction * size).roundToInt().coerceIn(0, size - 1)

  /**
   * Measures distance to each box's centre, not to the subject's pixels; an empty list gives null,
   * and ties go to the earlier subject.
   */
  private fun nearest(subjects: List<Subject>, x: Float, y: Float): Subject? {
    return subjects.minByOrNull {
      hypot(it.startX + it.width / 2f - x, it.startY + it.height / 2f - y)
    }
  }

  private fun maskDetail(
    bitmap: Bitmap,
    subjects: List<Subject>,
    sourceWidth: Int,
    sourceHeight: Int,
  ): PindouForegroundDetail {
    if (subjects.isEmpty()) throw IllegalStateException(NO_SUBJECT_MESSAGE)
    // Starts at zero, so any pixel that no chosen subject covers stays 0.
    val mask = FloatArray(bitmap.width * bitmap.height)
    for (subject in subjects) {
      // A subject without a confidence mask is skipped and adds nothing to the mask.
      val confidences = subjectConfidenceMask(subject) ?: continue
      for (y in 0 until subject.height) {
        for (x in 0 until subject.width) {
          // Maps the box-local pixel to the bitmap's row-major index, which relies on the box
          // lying inside the bitmap.
          val index = (subject.startY + y) * bitmap.width + subject.startX + x
          // Taking the maximum means that where subjects overlap, the higher confidence wins and
          // the order of subjects does not matter.
          mask[index] = max(mask[index], confidences.get(y * subject.width + x))
        }
      }
    }
    return PindouForegroundDetail(bitmap, mask, Size(bitmap.width, bitmap.height), sourceWidth, sourceHeight)
  }
}
