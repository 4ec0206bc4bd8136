// Stand-in for React Native's new architecture entry point.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel

  var fabricEnabled = false
    private set

  fun load() {
    fabricEnabled = true
  }
}
