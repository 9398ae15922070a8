package ai.sellaren.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Medium widget: the first strategy that changed today, else the first strategy. */
class SignalWideWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
    val rows = WidgetStore.readStrategies(ctx)
    // Null when the store is empty, so the renderer must handle a missing row.
    val row = rows.firstOrNull { it.changedToday } ?: rows.firstOrNull()
    for (id in ids) {
      mgr.updateAppWidget(id, WidgetRenderer.medium(ctx, row))
    }
  }
}
