/*
 * Checks that the Umeng module configures through the React host at most once, ignoring a blank
 * app key, trimming the key and falling back to channel "Android" when the channel is blank.
 */
package expo.modules.umenguappandroid

import com.talvelia.PinDou.MainActivity
import com.talvelia.PinDou.MainApplication
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UmengUAppAndroidModuleTest {
  @Test
  fun configuresOnceWithTheDefaultChannelAndSkipsABlankKey() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    Robolectric.buildActivity(MainActivity::class.java).setup()
    fun configure(appKey: String, channel: String?) =
      app.reactHost.callFunction("UmengUApp", "configure", listOf(appKey, channel))

    // A key of only spaces returns null and initialises nothing.
    assertEquals(null, configure("  ", "store"))
    assertEquals(listOf<Any>(), UMConfigure.inits)
    configure(" key ", " ")
    // The key is trimmed, the blank channel becomes "Android" and the push secret is passed as an
    // empty string.
    assertEquals(listOf(listOf(app, "key", "Android", UMConfigure.DEVICE_TYPE_PHONE, "")), UMConfigure.inits)
    configure("other", "store")
    // A later call with a different key does not initialise again.
    assertEquals(1, UMConfigure.inits.size)
  }
}
