/*
 * Exposes one JavaScript-callable function, configure, which starts the Umeng analytics SDK with
 * the application context, a trimmed app key and a channel that has a fallback value. A lock and
 * flag held in the companion object let initialization run at most once per process, and later
 * calls only log and return.
 */
package expo.modules.umenguappandroid

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class UmengUAppAndroidModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("UmengUApp")

    Function("configure") { appKey: String, channel: String? ->
      val context = appContext.reactContext?.applicationContext
      if (context == null) {
        Log.w(TAG, "configure skipped: missing Android application context")
        return@Function Unit
      }

      val normalizedAppKey = appKey.trim()
      if (normalizedAppKey.isEmpty()) {
        Log.w(TAG, "configure skipped: empty Android appKey")
        return@Function Unit
      }

      // A null, empty or blank channel falls back to DEFAULT_CHANNEL, so "  " resolves to
      // "Android".
      val resolvedChannel = channel?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_CHANNEL

      // The SDK is initialized at most once per process.
      synchronized(lock) {
        if (didConfigure) {
          Log.d(TAG, "configure skipped: already initialized")
          return@Function Unit
        }
        // The flag is checked and set under the same lock, so concurrent callers cannot both reach
        // init.
        didConfigure = true
      }

      // SDK logging follows the app's debuggable flag, so it is off in non-debuggable builds.
      UMConfigure.setLogEnabled(isDebuggable(context))
      MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
      UMConfigure.init(
        context,
        normalizedAppKey,
        resolvedChannel,
        UMConfigure.DEVICE_TYPE_PHONE,
        "",
      )
      // Only the key length is logged, never the key itself.
      Log.i(
        TAG,
        "UMConfigure.init completed. channel=$resolvedChannel keyLength=${normalizedAppKey.length}",
      )
      Unit
    }
  }

  private fun isDebuggable(context: Context): Boolean {
    return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  }

  companion object {
    private const val TAG = "UmengUApp"
    private const val DEFAULT_CHANNEL = "Android"
    private val lock = Any()

    /**
     * Because it lives in the companion object, every module instance shares this flag for the
     * life of the process.
     */
    private var didConfigure = false
  }
}
