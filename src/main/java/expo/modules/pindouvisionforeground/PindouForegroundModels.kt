package expo.modules.pindouvisionforeground

import android.graphics.Bitmap
import android.util.Size

// All coordinates are fractions of the image: 0 at its left or top edge, 1 at its right or bottom.

data class PindouSegmentationPoint(val x: Float, val y: Float)

data class PindouRectHint(val left: Float, val top: Float, val right: Float, val bottom: Float)

data class PindouSegmentationHitBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)

data class PindouRegionRect(val originX: Float, val originY: Float, val width: Float, val height: Float)

data class PindouForegroundOptions(
  val focusPoint: PindouSegmentationPoint,
  val points: List<PindouSegmentationPoint>,
  val boxes: List<PindouRectHint>,
  val hitBounds: PindouSegmentationHitBounds?,
)

data class PindouRegionForegroundOptions(
  val focusPoint: PindouSegmentationPoint,
  val region: PindouRegionRect,
)

/**
 * An image with one mask over it (a confidence per pixel, row by row, [maskSize] being the
 * image's), and the size of the whole image that it was taken from.
 */
class PindouForegroundDetail(
  val bitmap: Bitmap,
  val mask: FloatArray,
  val maskSize: Size,
  val sourceWidth: Int,
  val sourceHeight: Int,
)
