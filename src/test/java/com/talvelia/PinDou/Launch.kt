package com.talvelia.PinDou

import android.content.pm.PackageInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, run by `mvn -q test -Dtest=Launch -Dcalls='[["module", "function", args...]]'`
 * (plain `mvn test` leaves it out). It starts the app under Robolectric as Android does, the
 * manifest's MainApplication then MainActivity resumed, on a device with Google Play services;
 * prints each registered module with its functions; then plays the JavaScript side, calling each
 * function through the React host's entry and printing what JavaScript gets. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun launch() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    Robolectric.buildActivity(MainActivity::class.java).setup()
    app.reactHost.modules.forEach { (name, functions) -> println("$name: ${functions.joinToString()}") }
    val calls = JSONArray(System.getProperty("calls") ?: "[]")
    for (index in 0 until calls.length()) {
      val call = toJavaScript(calls.get(index)) as List<*>
      val answer = app.reactHost.callFunction(call[0] as String, call[1] as String, call.drop(2))
      println("${call[0]}.${call[1]}${call.drop(2)} -> $answer")
    }
  }

  private fun toJavaScript(value: Any?): Any? = when (value) {
    is JSONArray -> List(value.length()) { toJavaScript(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { toJavaScript(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
