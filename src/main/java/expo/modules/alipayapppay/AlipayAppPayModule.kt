/*
 * Exposes a native module named AlipayAppPay that starts an Alipay app payment and resolves the
 * JavaScript promise with the SDK's result map. payAsync rejects early if there is no current
 * activity, the order string is blank, or another payment is already running. Otherwise it sets
 * the SDK environment on the calling thread and runs PayTask.payV2 on a new thread. A process-wide
 * AtomicBoolean in the companion object lets only one payment run at a time. It is claimed before
 * the environment is set, then released either in the environment-failure catch or in the worker's
 * finally.
 */
package expo.modules.alipayapppay

import android.util.Log
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class AlipayAppPayModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AlipayAppPay")

    AsyncFunction("isSupportedAsync") {
      true
    }

    AsyncFunction("payAsync") { orderInfo: String, environment: String, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject(
          "ERR_ALIPAY_MISSING_ACTIVITY",
          "\u5f53\u524d\u9875\u9762\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u62c9\u8d77\u652f\u4ed8\u5b9d\u652f\u4ed8",
          null,
        )
        return@AsyncFunction
      }

      if (orderInfo.isBlank()) {
        promise.reject(
          "ERR_ALIPAY_EMPTY_ORDER",
          "\u652f\u4ed8\u5b9d\u8ba2\u5355\u53c2\u6570\u4e3a\u7a7a",
          null,
        )
        return@AsyncFunction
      }

      // compareAndSet succeeds only for the caller that flips false to true, so concurrent calls
      // cannot both proceed. A rejected caller leaves the flag untouched, so the payment already
      // running still owns it.
      if (!isPaying.compareAndSet(false, true)) {
        promise.reject(
          "ERR_ALIPAY_ALREADY_PAYING",
          "\u5df2\u6709\u652f\u4ed8\u5b9d\u652f\u4ed8\u6b63\u5728\u8fdb\u884c\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5",
          null,
        )
        return@AsyncFunction
      }

      val alipayEnv = resolveAlipayEnv(environment)
      try {
        // The environment is set on the calling thread before the payment thread starts.
        EnvUtils.setEnv(alipayEnv)
        Log.i(TAG, "EnvUtils.setEnv(${alipayEnv.name}) completed before PayTask.payV2")
      } catch (error: Throwable) {
        isPaying.set(false)
        promise.reject(
          "ERR_ALIPAY_ENV",
          "\u652f\u4ed8\u5b9d\u652f\u4ed8\u73af\u5883\u8bbe\u7f6e\u5931\u8d25",
          error,
        )
        return@AsyncFunction
      }

      // The promise is settled from this worker thread. The finally clears the flag whether payV2
      // returns or throws.
      Thread {
        try {
          Log.i(TAG, "PayTask.payV2 starting after EnvUtils.setEnv(${alipayEnv.name})")
          val payTask = PayTask(activity)
          val rawResult = payTask.payV2(orderInfo, true)
          // Null values become empty strings and a null map becomes an empty map, so the promise
          // always resolves with a map of strings.
          val result = rawResult?.mapValues { (_, value) -> value ?: "" } ?: emptyMap()
          promise.resolve(result)
        } catch (error: Throwable) {
          promise.reject(
            "ERR_ALIPAY_PAY_FAILED",
            error.message ?: "\u652f\u4ed8\u5b9d\u652f\u4ed8\u5931\u8d25",
            error,
          )
        } finally {
          isPaying.set(false)
        }
      }.start()
    }
  }

  private fun resolveAlipayEnv(environment: String): EnvUtils.EnvEnum {
    // " Sandbox " normalizes to "sandbox" and selects SANDBOX. Any other value, including an empty
    // string, selects ONLINE.
    val normalizedEnvironment = environment.trim().lowercase(Locale.ROOT)
    return when (normalizedEnvironment) {
      "sandbox" -> EnvUtils.EnvEnum.SANDBOX
      else -> EnvUtils.EnvEnum.ONLINE
    }
  }

  companion object {
    private const val TAG = "AlipayAppPay"
    private val isPaying = AtomicBoolean(false)
  }
}
