// Stand-in for Alipay's SDK (a payment service, not rebuilt): the environment that payments use.
package com.alipay.sdk.app

object EnvUtils {
  enum class EnvEnum { ONLINE, SANDBOX }

  @Volatile
  var currentEnv = EnvEnum.ONLINE
    private set

  @JvmStatic
  fun setEnv(env: EnvEnum) {
    currentEnv = env
  }
}
