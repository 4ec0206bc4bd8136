// Stand-in for React Native's package type: what PackageList lists.
package com.facebook.react

interface ReactPackage
