// The app's Expo modules. Expo's autolinking generates this class in a Gradle build; this build
// doesn't, so it is written here.
package expo.modules;

import expo.modules.alipayapppay.AlipayAppPayModule;
import expo.modules.kotlin.modules.Module;
import expo.modules.pindouvisionforeground.PindouVisionForegroundModule;
import expo.modules.umenguappandroid.UmengUAppAndroidModule;
import java.util.Arrays;
import java.util.List;

public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.asList(
        AlipayAppPayModule.class, PindouVisionForegroundModule.class, UmengUAppAndroidModule.class);
  }
}
