// Stand-in for Umeng's analytics SDK, the client of a remote analytics service that can't be reached
// here: init keeps what it was given, and the SDK writes no log of its own.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
  const val DEVICE_TYPE_PHONE = 1

  val inits = mutableListOf<List<Any?>>()

  @JvmStatic
  fun setLogEnabled(enabled: Boolean) {}

  @JvmStatic
  fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
    inits += listOf(context, appKey, channel, deviceType, pushSecret)
  }
}
