/*
 * Robolectric checks of start-up: the application alone sets the React Native release level and
 * Fabric, and it feeds Expo's lifecycle dispatcher. Opening MainActivity registers exactly three
 * JavaScript modules and uses AppTheme with a delegate for component "main". The back button's
 * result depends on the SDK level and on whether the activity is the task root.
 */
package com.talvelia.PinDou

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * setup() takes the activity through create, start and resume, so the React host has been
   * started and told that this activity is in front.
   */
  private fun openMainActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun appStartsReactNativeAndExpoWithTheThreeModules() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // These hold before any activity opens, so they come from the application's start-up alone.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertSame(app, ApplicationLifecycleDispatcher.application)
    // A fresh copy makes assertSame prove that the dispatcher received this exact object.
    val configuration = Configuration(app.resources.configuration)
    app.onConfigurationChanged(configuration)
    assertSame(configuration, ApplicationLifecycleDispatcher.configuration)

    openMainActivity()
    // The keys are the modules' JavaScript names, which can be read only once the activity has
    // started the host.
    assertEquals(setOf("AlipayAppPay", "PindouVisionForeground", "UmengUApp"), app.reactHost.modules.keys)
  }

  @Test
  fun mainActivityOpensWithAppThemeAndTheMainComponent() {
    val activity = openMainActivity()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    val delegate = wrapper.delegate as DefaultReactActivityDelegate
    assertEquals("main", delegate.mainComponentName)
    assertTrue(delegate.fabricEnabled)
  }

  @Test
  fun backMovesARootTaskBackUpToAndroid11() {
    // With SDK_INT forced to 30, the root activity must stay alive on back, while an activity that
    // is not the task root finishes.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val root = openMainActivity()
      root.onBackPressed()
      assertFalse(root.isFinishing)
      val other = openMainActivity()
      shadowOf(other).setIsTaskRoot(false)
      other.onBackPressed()
      assertTrue(other.isFinishing)
    } finally {
      // Restored in finally so that a failed assertion cannot leave the forced SDK level behind,
      // and the check below runs at API 35.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    val root = openMainActivity()
    root.onBackPressed()
    assertTrue(root.isFinishing)
  }
}
