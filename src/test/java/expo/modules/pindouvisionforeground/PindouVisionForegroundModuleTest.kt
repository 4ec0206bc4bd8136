/*
 * Writes a small two-subject PNG and installs the Play services package before each test, then
 * calls the foreground module by name as JavaScript does. It covers support tracking Play
 * services, subject boxes as fractions, hit tests at a point, cutout export and matting chosen by
 * points, boxes, regions or no hints. The stub segmenter treats the top-left white pixel as
 * background, so red is subject 1 and blue is subject 2 in scan order.
 */
package expo.modules.pindouvisionforeground

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.facebook.react.Rejection
import com.talvelia.PinDou.MainActivity
import com.talvelia.PinDou.MainApplication
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PindouVisionForegroundModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val photo = File(app.cacheDir, "photo.png")
  private val uri = Uri.fromFile(photo).toString()

  /** A 40x20 white photo with a red 8x8 square at (4, 4) and a blue 12x8 block at (24, 8). */
  @Before
  fun openAppOnAPhoto() {
    // With this package installed, the Play services stub reports SUCCESS, so removing the
    // background is supported.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val pixels = IntArray(40 * 20) { Color.WHITE }
    // Red covers x 4 to 11 and y 4 to 11, and blue covers x 24 to 35 and y 8 to 15.
    for (y in 4 until 12) for (x in 4 until 12) pixels[y * 40 + x] = Color.RED
    for (y in 8 until 16) for (x in 24 until 36) pixels[y * 40 + x] = Color.BLUE
    photo.outputStream().use {
      Bitmap.createBitmap(pixels, 40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
  }

  private fun call(function: String, vararg args: Any?) =
    app.reactHost.callFunction("PindouVisionForeground", function, args.toList())

  private fun colours(bitmap: Bitmap) =
    IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.toSet()

  @Test
  fun supportFollowsPlayServices() {
    assertEquals(true, call("isRemoveBackgroundSupported"))
    assertEquals(mapOf("supported" to true, "message" to null), call("getSupportInfo"))

    // Once the package is removed, both the analysis and the matting are rejected with the same
    // support message.
    shadowOf(app.packageManager).deletePackage("com.google.android.gms")
    assertEquals(false, call("isRemoveBackgroundSupported"))
    assertEquals(mapOf("supported" to false, "message" to REMOVE_BACKGROUND_MESSAGE), call("getSupportInfo"))
    for (answer in listOf(call("analyzeForegroundInstances", uri), call("mattePhoto", uri, mapOf<String, Any>()))) {
      assertEquals(REMOVE_BACKGROUND_MESSAGE, (answer as Rejection).message)
    }
  }

  @Test
  fun analyzesTheSubjectsWithBoxesAsFractions() {
    // The fractions come from pixel boxes: red is 4/40 = 0.1, 4/20 = 0.2, 8/40 = 0.2 and 8/20 =
    // 0.4, and blue is 24/40, 8/20, 12/40 and 8/20.
    val analysis = call("analyzeForegroundInstances", uri) as Map<*, *>
    assertEquals(40, analysis["imageWidth"])
    assertEquals(
      listOf(
        mapOf("id" to 1, "x" to 0.1, "y" to 0.2, "width" to 0.2, "height" to 0.4),
        mapOf("id" to 2, "x" to 0.6, "y" to 0.4, "width" to 0.3, "height" to 0.4),
      ),
      analysis["instances"],
    )
  }

  @Test
  fun findsTheSubjectUnderAPoint() {
    // (0.75, 0.6) lands on pixel (30, 12) inside blue, (0.5, 0.1) lands on white at (20, 2), and x
    // 1.5 lies outside the image, so neither of the last two finds a subject.
    assertEquals(listOf(2), call("foregroundInstanceIdsAtNormalizedPoint", uri, 0.75, 0.6))
    assertEquals(listOf<Int>(), call("foregroundInstanceIdsAtNormalizedPoint", uri, 0.5, 0.1))
    assertEquals(listOf<Int>(), call("foregroundInstanceIdsAtNormalizedPoint", uri, 1.5, 0.6))
  }

  @Test
  fun exportsTheChosenSubjectsOnTransparency() {
    // Ids arrive as doubles, as JavaScript numbers do, and everything but the blue subject ends up
    // transparent.
    val cutout = BitmapFactory.decodeFile(Uri.parse(call("exportForegroundCutout", uri, listOf(2.0)) as String).path)
    assertEquals(Color.BLUE, cutout.getPixel(30, 12))
    assertEquals(setOf(Color.BLUE, Color.TRANSPARENT), colours(cutout))
    assertEquals("请至少保留一个主体", (call("exportForegroundCutout", uri, listOf<Int>()) as Rejection).message)
  }

  @Test
  fun mattesThePhotoCroppedToWhatTheHintsChoose() {
    fun matte(options: Map<String, Any>): Bitmap {
      val answer = call("mattePhoto", uri, options) as Map<*, *>
      // The source size stays the full 40x20 even when the matte is cropped.
      assertEquals(listOf(40, 20), listOf(answer["sourceWidth"], answer["sourceHeight"]))
      return BitmapFactory.decodeFile(answer["imagePath"] as String)
    }
    fun point(x: Double, y: Double) = mapOf("x" to x, "y" to y)

    val red = matte(mapOf("points" to listOf(point(0.2, 0.4))))
    assertEquals(listOf(8, 8, setOf(Color.RED)), listOf(red.width, red.height, colours(red)))
    val region = mapOf("originX" to 0.25, "width" to 0.75)
    // Left is 0.25 x 40 = 10, so only red's columns 10 and 11 remain (2 wide), and the focus x
    // 0.285 x 40 - 10 = 1.4 rounds to 1, inside them.
    val regionRed = matte(mapOf("region" to region, "focusPointX" to 0.285, "focusPointY" to 0.55))
    assertEquals(listOf(2, 8, setOf(Color.RED)), listOf(regionRed.width, regionRed.height, colours(regionRed)))
    // The box spans pixels 0 to 8 by 0 to 6, meeting red's box but not blue's, which starts at x
    // 24.
    val boxed = matte(mapOf("boxes" to listOf(mapOf("left" to 0.0, "top" to 0.0, "right" to 0.2, "bottom" to 0.3))))
    assertEquals(listOf(8, 8), listOf(boxed.width, boxed.height))
    // The point hits no subject, so the fallback picks the subject nearest the focus point rather
    // than this point, and that turns out to be blue.
    val nearest = matte(mapOf("points" to listOf(point(0.5, 0.1))))
    assertEquals(listOf(12, 8), listOf(nearest.width, nearest.height))
    val both = matte(mapOf())
    // With no hints both subjects are kept, and their union from x 4 to 35 and y 4 to 15 gives
    // 32x12.
    assertEquals(listOf(32, 12), listOf(both.width, both.height))
    assertEquals(setOf(Color.RED, Color.BLUE, Color.TRANSPARENT), colours(both))

    // originY 0.85 gives top 17 and height 3, which are rows of white only, so no subject is
    // found.
    val background = call("mattePhoto", uri, mapOf("region" to mapOf("originY" to 0.85, "height" to 0.15)))
    assertEquals("未识别到可抠出的主体", (background as Rejection).message)
    assertEquals("只支持本地图片路径", (call("mattePhoto", "content://photo", mapOf<String, Any>()) as Rejection).message)
  }
}
