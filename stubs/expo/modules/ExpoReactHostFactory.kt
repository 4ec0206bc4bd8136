// Stand-in for Expo's React host factory. Its host creates, when started, the Expo modules of the
// packages it was given, gives each the AppContext, and runs their functions as Expo does: a thrown
// exception becomes a rejection, and the caller waits until the function's promise is settled.
package expo.modules

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.Rejection
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList)
}

private class ExpoReactHost(context: Context, private val packages: List<ReactPackage>) : ReactHost {
  private val appContext = AppContext(context)
  private var definitions = emptyMap<String, ModuleDefinitionData>()

  override val modules get() = definitions.mapValues { it.value.functions.keys }

  override fun start() {
    if (definitions.isNotEmpty()) return
    definitions = packages.filterIsInstance<ExpoModulesPackage>()
      .flatMap { it.createModules() }
      .map { module -> module.appContext = appContext; module.definition() }
      .associateBy { it.name }
  }

  override fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
  }

  override fun onHostPause(activity: Activity) {
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  override fun callFunction(moduleName: String, functionName: String, args: List<Any?>): Any? {
    val function = definitions[moduleName]?.functions?.get(functionName)
      ?: return Rejection("ERR_FUNCTION_NOT_FOUND", "$moduleName.$functionName")
    val answer = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        answer.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        answer.complete(Rejection(code, message))
      }
    }
    try {
      function(args, promise)
    } catch (error: Throwable) {
      promise.reject("ERR_EXCEPTION", error.message, error)
    }
    return answer.get(1, TimeUnit.MINUTES)
  }
}
