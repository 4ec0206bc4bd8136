// Stand-in for Expo's app context: the application's context, and the activity in front (null when
// none is).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  @Volatile
  var currentActivity: Activity? = null
}
