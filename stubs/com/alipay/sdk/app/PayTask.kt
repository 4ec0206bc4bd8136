// Stand-in for Alipay's SDK (a payment service, not rebuilt): Alipay can't be reached here, so every
// payment ends unpaid, as when the user cancels (6001).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
  fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String?> =
    mapOf("resultStatus" to "6001", "result" to null, "memo" to "Alipay is not available: not paid")
}
