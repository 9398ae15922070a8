package ai.sellaren

import ai.sellaren.widget.WidgetBridgeModule
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import expo.modules.kotlin.modules.AppContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The home screen and the JavaScript side for the tests and the example: Robolectric places the
 * widgets and shows them, and the bridge is called as Expo's module registry hands it out.
 */
object WidgetHost {
  val app get() = RuntimeEnvironment.getApplication()
  val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

  /**
   * Robolectric registers the manifest's receivers by action alone, so an explicit broadcast would
   * reach every provider. As on a device, only the named provider is to get it: each receiver is
   * registered again behind a permission that no sender here holds, and so is reached by name only.
   */
  fun start() {
    for (w in shadowOf(app).registeredReceivers) {
      app.unregisterReceiver(w.broadcastReceiver)
      app.registerReceiver(
        w.broadcastReceiver, w.intentFilter, "android.permission.BIND_APPWIDGET", null,
        Context.RECEIVER_NOT_EXPORTED,
      )
    }
  }

  fun bridge(reactContext: Context? = app) = WidgetBridgeModule().apply { appContext = AppContext(reactContext) }.definition()

  fun place(provider: Class<out AppWidgetProvider>, layout: Int, minWidth: Int = 0): Int {
    val id = shadowOf(manager).createWidget(provider, layout)
    if (minWidth > 0) {
      manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth) })
    }
    return id
  }

  /** The widget as the home screen shows it once the pending broadcasts have arrived. */
  fun view(id: Int): View {
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(manager).getViewFor(id)
  }

  /** The texts a person sees, in layout order. */
  fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }

  fun View.at(id: Int): View = findViewById<View>(id)!!

  fun text(v: View, id: Int) = (v.at(id) as TextView).text.toString()

  /** Whether [v] and all that hold it are visible. */
  fun shown(v: View): Boolean = v.visibility == View.VISIBLE && (v.parent as? View)?.let(::shown) ?: true

  /** Taps [v] and returns the activity intent it started. */
  fun tap(v: View): Intent? {
    v.performClick()
    return shadowOf(app).nextStartedActivity
  }

  fun resolve(intent: Intent): String? = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
}
