// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint. The
// new architecture is never loaded here, so Fabric stays off.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
