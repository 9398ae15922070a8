/*
 * Drives the app the way its users do and prints what it sees instead of asserting. It launches
 * MainActivity from the package's launch intent, places four widgets, passes the signals file
 * through the bridge and reloads, then prints each widget's visible texts and where each visible
 * tap target leads. It then clears the signals, reloads and prints again, so the output shows the
 * same widgets with no data.
 */
package ai.sellaren

import ai.sellaren.WidgetHost.app
import ai.sellaren.WidgetHost.bridge
import ai.sellaren.WidgetHost.place
import ai.sellaren.WidgetHost.resolve
import ai.sellaren.WidgetHost.shown
import ai.sellaren.WidgetHost.tap
import ai.sellaren.WidgetHost.texts
import ai.sellaren.WidgetHost.view
import ai.sellaren.app.MainActivity
import ai.sellaren.widget.R
import ai.sellaren.widget.SignalWideWidgetProvider
import ai.sellaren.widget.SignalWidgetProvider
import ai.sellaren.widget.StrategyOverviewWidgetProvider
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its users do: `mvn -q test -Dtest=WidgetExample -Dsignals=<file>`. It launches
 * the app, places the widgets and does the JavaScript side's part of WidgetBridge.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetExample {
  @Test
  fun run() {
    WidgetHost.start()
    // The launch intent comes from the package manager, so the printed class is whichever activity
    // the launcher would start.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    println("launched ${launch.component?.className}, loading component '${root.tag}'")

    // The two strategy widgets differ only in width, unset against 110dp, so both of their layouts
    // are printed.
    val widgets = listOf(
      "strategy (medium)" to place(SignalWidgetProvider::class.java, R.layout.sellaren_widget_small),
      "strategy (small, 110dp)" to place(SignalWidgetProvider::class.java, R.layout.sellaren_widget_small, minWidth = 110),
      "wide" to place(SignalWideWidgetProvider::class.java, R.layout.sellaren_widget_medium),
      "overview" to place(StrategyOverviewWidgetProvider::class.java, R.layout.sellaren_widget_overview),
    )
    // The signals system property overrides the file path, and the bundled JSON is the default.
    val signals = File(System.getProperty("signals", "src/test/java/ai/sellaren/signals.json")).readText()
    val widgetBridge = bridge()
    widgetBridge.call("setSignals", signals)
    widgetBridge.call("reload")
    show(widgets)

    widgetBridge.call("clearSignals")
    widgetBridge.call("reload")
    show(widgets)
  }

  private fun show(widgets: List<Pair<String, Int>>) {
    for ((name, id) in widgets) {
      val widget = view(id)
      println("$name: ${texts(widget)}")
      // Every widget is probed for all five ids; ids missing from its layout, hidden targets and
      // taps that start no activity are skipped.
      val taps = listOf(R.id.sellaren_root, R.id.sellaren_ov_0, R.id.sellaren_ov_1, R.id.sellaren_ov_2, R.id.sellaren_ov_3)
      for (tapId in taps) {
        val target = widget.findViewById<View>(tapId)
        if (target == null || !shown(target)) continue
        val intent = tap(target) ?: continue
        println("  tap ${target.resources.getResourceEntryName(tapId)} -> ${intent.data} (${resolve(intent)})")
      }
    }
  }
}
