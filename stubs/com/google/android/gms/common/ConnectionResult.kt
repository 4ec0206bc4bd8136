// Stand-in for Google Play services' connection results.
package com.google.android.gms.common

object ConnectionResult {
  const val SUCCESS = 0
  const val SERVICE_MISSING = 1
}
