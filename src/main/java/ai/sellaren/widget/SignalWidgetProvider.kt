package ai.sellaren.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * Strategy widget receiver.
 *
 * Shows the first strategy from the [WidgetStore] cache, using the medium
 * layout when the widget is wide enough and the small layout otherwise.
 */
class SignalWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
    val strategies = WidgetStore.readStrategies(ctx)
    val first = strategies.firstOrNull()
    for (id in ids) {
      // Width is checked per id, because each placed instance can be sized differently.
      val views = if (WidgetRenderer.isMediumWidth(ctx, mgr, id)) {
        WidgetRenderer.medium(ctx, first)
      } else {
        WidgetRenderer.small(ctx, first)
      }
      mgr.updateAppWidget(id, views)
    }
  }

  override fun onAppWidgetOptionsChanged(
    ctx: Context,
    mgr: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle,
  ) {
    // A resize re-renders only this widget, so it switches between the small and medium layouts.
    onUpdate(ctx, mgr, intArrayOf(appWidgetId))
  }
}
