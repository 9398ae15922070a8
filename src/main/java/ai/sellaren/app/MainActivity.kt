package ai.sellaren.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate so the splash screen is attached before the activity is
    // created.
    SplashScreenManager.registerOnActivity(this)
    // Super always gets null, so saved state is not restored and a recreated activity starts
    // fresh.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
      ) {}
    )

  /**
   * On API 30 and below, hardware back sends the task to the background
   * instead of finishing the activity. Newer versions use the default
   * behavior.
   */
  @Suppress("DEPRECATION")
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // The task could not be moved; fall back to the default behavior.
        super.invokeDefaultOnBackPressed()
      }
      // Without this return, a successful move would fall through and also run the default
      // behavior.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
