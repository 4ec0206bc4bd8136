// Stand-in for Google Play services (Google's repository can't be reached here): whether they are
// available is read from the device's installed packages.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context): Int = try {
    context.packageManager.getPackageInfo("com.google.android.gms", 0)
    ConnectionResult.SUCCESS
  } catch (_: PackageManager.NameNotFoundException) {
    ConnectionResult.SERVICE_MISSING
  }

  companion object {
    private val instance = GoogleApiAvailability()

    @JvmStatic
    fun getInstance() = instance
  }
}
