// Stand-in for React Native's application interface.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
