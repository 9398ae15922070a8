/*
 * Renders all cached strategy rows from WidgetStore into the overview layout, reading the store
 * once and giving every requested widget id the same views.
 */
package ai.sellaren.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Overview widget: all stored strategies. */
class StrategyOverviewWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
    val rows = WidgetStore.readStrategies(ctx)
    for (id in ids) {
      mgr.updateAppWidget(id, WidgetRenderer.overview(ctx, rows))
    }
  }
}
