/*
 * Calls the Alipay module's functions by name through the React host, as JavaScript would. It
 * checks the rejections for a missing resumed activity and for a blank order, the parsing of the
 * environment argument, the stub's unpaid answer converted to strings only, and that a second
 * payment is let in once the first one ends.
 */
package expo.modules.alipayapppay

import com.alipay.sdk.app.EnvUtils
import com.facebook.react.ReactApplication
import com.facebook.react.Rejection
import com.talvelia.PinDou.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlipayAppPayModuleTest {
  private val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost

  private fun pay(orderInfo: String, environment: String) =
    host.callFunction("AlipayAppPay", "payAsync", listOf(orderInfo, environment))

  @Test
  fun paysFromTheResumedActivityAndAnswersUnpaidAsStrings() {
    // Created but not resumed, so the payment has no activity to use and is rejected.
    val activity = Robolectric.buildActivity(MainActivity::class.java).create()
    assertEquals("ERR_ALIPAY_MISSING_ACTIVITY", (pay("order", "") as Rejection).code)
    activity.start().resume()
    assertEquals(true, host.callFunction("AlipayAppPay", "isSupportedAsync", listOf()))
    // An order made only of whitespace counts as empty.
    assertEquals("ERR_ALIPAY_EMPTY_ORDER", (pay(" \n", "") as Rejection).code)

    // Surrounding spaces and capital letters still select the sandbox.
    val answer = pay("order", " Sandbox ") as Map<*, *>
    assertEquals(EnvUtils.EnvEnum.SANDBOX, EnvUtils.currentEnv)
    assertEquals("6001", answer["resultStatus"])
    assertEquals("", answer["result"])
    // The stub answers a null result, yet every value that JavaScript sees is a string.
    assertEquals(answer.values.toList(), answer.values.filterIsInstance<String>())

    // The payment thread lets the next payment in just after it answers.
    var next = pay("order", "sandbox online")
    // Keeps retrying for up to five seconds while the first payment's thread still holds the lock.
    val deadline = System.currentTimeMillis() + 5000
    while ((next as? Rejection)?.code == "ERR_ALIPAY_ALREADY_PAYING" && System.currentTimeMillis() < deadline) {
      next = pay("order", "sandbox online")
    }
    assertEquals("6001", (next as Map<*, *>)["resultStatus"])
    assertEquals(EnvUtils.EnvEnum.ONLINE, EnvUtils.currentEnv)
  }
}
