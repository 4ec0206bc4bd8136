// Stand-in for Expo's wrapper of the app's activity delegate: it hands each call to the wrapped one.
package expo.modules

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName get() = delegate.mainComponentName

  override fun onCreate() = delegate.onCreate()

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()
}
