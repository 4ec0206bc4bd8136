// Stand-in for React Native's loader. Its native libraries don't load on the JVM; loading here
// turns on what the new architecture's entry point reports.
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = DefaultNewArchitectureEntryPoint.load()
}
