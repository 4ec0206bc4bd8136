// Stand-in for Umeng's analytics SDK: no pages are collected here, as nothing is reported.
package com.umeng.analytics

object MobclickAgent {
  enum class PageMode { AUTO }

  @JvmStatic
  fun setPageCollectionMode(mode: PageMode) {}
}
