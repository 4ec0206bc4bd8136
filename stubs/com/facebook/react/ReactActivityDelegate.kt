// Stand-in for React Native's activity delegate: it starts the application's React host and tells
// it which activity is in front.
package com.facebook.react

import android.app.Activity

open class ReactActivityDelegate(val activity: Activity, open val mainComponentName: String?) {
  private val reactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate() = reactHost.start()

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)
}
