// Stand-in for Expo's expo.modules.splashscreen.SplashScreenManager (expo-splash-screen), which
// can't be had here. No splash art is drawn: it keeps the activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
