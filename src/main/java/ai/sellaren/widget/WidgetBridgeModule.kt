/*
 * Exposes a module named WidgetBridge to JavaScript. Its three functions store a JSON payload
 * through WidgetStore, clear that store, or ask WidgetRefresher to redraw all widgets.
 */
package ai.sellaren.widget

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WidgetBridgeModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("WidgetBridge")

      Function("setSignals") { json: String ->
        val context = appContext.reactContext?.applicationContext
        if (context != null) {
          runCatching { WidgetStore.write(context, json) }
        }
      }

      Function("clearSignals") {
        val context = appContext.reactContext?.applicationContext
        if (context != null) {
          runCatching { WidgetStore.clear(context) }
        }
      }

      Function("reload") {
        val context = appContext.reactContext?.applicationContext
        if (context != null) {
          runCatching { WidgetRefresher.refreshAll(context) }
        }
      }
    }
}
