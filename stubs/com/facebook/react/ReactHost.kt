// Stand-in for React Native's host of the JavaScript side. The JavaScript bundle isn't part of this
// project: its calls arrive through callFunction.
package com.facebook.react

import android.app.Activity

interface ReactHost {
  /** The JavaScript name of each registered module, with the names of its functions. */
  val modules: Map<String, Set<String>>

  fun start()

  fun onHostResume(activity: Activity)

  fun onHostPause(activity: Activity)

  /**
   * Calls a module's function as JavaScript does, with JavaScript values (String, Number, Boolean,
   * List, Map, null). Returns what JavaScript gets: the value, or a [Rejection].
   */
  fun callFunction(moduleName: String, functionName: String, args: List<Any?>): Any?
}

data class Rejection(val code: String, val message: String?)
