package ai.sellaren.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Asks every home-screen widget provider of the app that has placed
 * instances to update them.
 */
object WidgetRefresher {
    fun refreshAll(ctx: Context) {
        // Without a manager there is nothing to refresh, so no broadcast is sent.
        val manager = AppWidgetManager.getInstance(ctx) ?: return
        val providers: List<Class<*>> = listOf(
            SignalWidgetProvider::class.java,
            SignalWideWidgetProvider::class.java,
            StrategyOverviewWidgetProvider::class.java,
        )
        for (klass in providers) {
            // A lookup that throws counts as having no placed instances, so one failing provider
            // never stops the rest from refreshing.
            val ids = try {
                manager.getAppWidgetIds(ComponentName(ctx, klass))
            } catch (e: Throwable) {
                null
            }
            // Skip providers without placed widget instances.
            if (ids == null || ids.isEmpty()) continue
            // Explicit APPWIDGET_UPDATE broadcast aimed at this provider only.
            val intent = Intent(ctx, klass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                // Only this provider's own ids go in the extra.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            try {
                ctx.sendBroadcast(intent)
            } catch (e: Throwable) {
                // A failed refresh is ignored; the remaining providers are still refreshed.
            }
        }
    }
}
