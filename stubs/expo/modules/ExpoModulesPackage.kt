// Stand-in for Expo's modules package: it creates the modules that ExpoModulesPackageList names.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage : ReactPackage {
  fun createModules(): List<Module> =
    ExpoModulesPackageList.getModulesList().map { it.getDeclaredConstructor().newInstance() }
}
