package ai.sellaren.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

/**
 * Builds widget layouts from [WidgetStore] data.
 */
object WidgetRenderer {

    /**
     * Matches the four overview row ids. Triggered strategies beyond this limit are counted in the
     * tail text instead of being shown.
     */
    private const val MAX_ROWS = 4

    /**
     * Shows one strategy: its state, its first ticker and its position, with an action title
     * taking the place of the state row when one applies. A null strategy yields the empty layout.
     */
    fun small(ctx: Context, strategy: WidgetStore.Strategy?): RemoteViews {
        if (strategy == null) return empty(ctx, R.layout.sellaren_widget_small)
        val views = RemoteViews(ctx.packageName, R.layout.sellaren_widget_small)

        // Both containers are set on every build because a fresh RemoteViews carries only the
        // actions applied to it. Without these calls, the layout's default visibility would decide
        // which container shows.
        views.setViewVisibility(R.id.sellaren_empty, View.GONE)
        views.setViewVisibility(R.id.sellaren_content, View.VISIBLE)

        views.setTextViewText(R.id.sellaren_name, strategy.name)
        // The action needs both a change today and a non-blank title. For example, changedToday
        // true with actionTitle " " shows the trigger badge but keeps the state row.
        val showAction = strategy.changedToday && !strategy.actionTitle.isNullOrBlank()
        // Both badges depend on changedToday alone, so exactly one of trigger and quiet is
        // visible.
        views.setViewVisibility(
            R.id.sellaren_trigger_badge,
            if (strategy.changedToday) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.sellaren_quiet_badge,
            if (strategy.changedToday) View.GONE else View.VISIBLE,
        )
        // Action and state row are toggled as a pair, so exactly one of them fills the slot.
        views.setViewVisibility(
            R.id.sellaren_action,
            if (showAction) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.sellaren_state_row,
            if (showAction) View.GONE else View.VISIBLE,
        )
        if (showAction) {
            views.setTextViewText(R.id.sellaren_action, strategy.actionTitle)
        }

        views.setTextViewText(R.id.sellaren_big_state, WidgetFormat.bigText(ctx, strategy.state))
        views.setTextColor(
            R.id.sellaren_big_state,
            ctx.getColor(WidgetFormat.stateColor(strategy.state))
        )
        // The dot's tint is set by naming the ImageView method, which RemoteViews invokes by
        // reflection. It uses the same colour as the big state text.
        views.setInt(
            R.id.sellaren_dot,
            "setColorFilter",
            ctx.getColor(WidgetFormat.stateColor(strategy.state))
        )

        // Only the first ticker fits at this size. With no tickers, the whole row is hidden.
        val ticker = strategy.tickers.firstOrNull()
        if (ticker == null) {
            views.setViewVisibility(R.id.sellaren_ticker_row, View.GONE)
        } else {
            views.setViewVisibility(R.id.sellaren_ticker_row, View.VISIBLE)
            views.setTextViewText(R.id.sellaren_symbol, ticker.symbol)
            val pct = WidgetFormat.changePct(ticker.changePct)
            // A null from changePct hides the change view instead of leaving it with empty text.
            if (pct == null) {
                views.setViewVisibility(R.id.sellaren_change, View.GONE)
            } else {
                views.setViewVisibility(R.id.sellaren_change, View.VISIBLE)
                views.setTextViewText(R.id.sellaren_change, pct)
                views.setTextColor(
                    R.id.sellaren_change,
                    ctx.getColor(WidgetFormat.changeColor(ticker.changePct))
                )
            }
        }

        views.setTextViewText(
            R.id.sellaren_position,
            WidgetFormat.positionPct(ctx, strategy.positionPct)
        )
        // The whole widget opens this strategy's signal. Request code 0 is shared with medium, but
        // the PendingIntents still differ per strategy because the intent's data URI is part of
        // their identity.
        views.setOnClickPendingIntent(R.id.sellaren_root, deepLink(ctx, strategy.id, requestCode = 0))
        return views
    }

    /** Up to 3 tickers, one per row of `sellaren_widget_medium.xml`. */
    fun medium(ctx: Context, strategy: WidgetStore.Strategy?): RemoteViews {
        if (strategy == null) return empty(ctx, R.layout.sellaren_widget_medium)
        val views = RemoteViews(ctx.packageName, R.layout.sellaren_widget_medium)

        views.setViewVisibility(R.id.sellaren_empty, View.GONE)
        views.setViewVisibility(R.id.sellaren_content, View.VISIBLE)

        views.setTextViewText(R.id.sellaren_name, strategy.name)
        // Same action rule as small, but nothing is swapped out for it here. The pill below always
        // shows the state.
        val showAction = strategy.changedToday && !strategy.actionTitle.isNullOrBlank()
        views.setViewVisibility(
            R.id.sellaren_trigger_badge,
            if (strategy.changedToday) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.sellaren_quiet_badge,
            if (strategy.changedToday) View.GONE else View.VISIBLE,
        )
        views.setViewVisibility(
            R.id.sellaren_action,
            if (showAction) View.VISIBLE else View.GONE,
        )
        if (showAction) {
            views.setTextViewText(R.id.sellaren_action, strategy.actionTitle)
        }

        views.setTextViewText(R.id.sellaren_pill, WidgetFormat.pillText(ctx, strategy.state))
        views.setTextColor(R.id.sellaren_pill, ctx.getColor(WidgetFormat.stateColor(strategy.state)))
        // The pill's background drawable is swapped by reflection, so its shape colour follows the
        // state along with the text colour.
        views.setInt(R.id.sellaren_pill, "setBackgroundResource", WidgetFormat.pillBackground(strategy.state))

        // The five id arrays are parallel: index i addresses the views of row i. Adding a row
        // therefore needs an entry in every array.
        val rowIds = intArrayOf(R.id.sellaren_row_0, R.id.sellaren_row_1, R.id.sellaren_row_2)
        val symbolIds = intArrayOf(R.id.sellaren_row_0_symbol, R.id.sellaren_row_1_symbol, R.id.sellaren_row_2_symbol)
        val sharesIds = intArrayOf(R.id.sellaren_row_0_shares, R.id.sellaren_row_1_shares, R.id.sellaren_row_2_shares)
        val priceIds = intArrayOf(R.id.sellaren_row_0_price, R.id.sellaren_row_1_price, R.id.sellaren_row_2_price)
        val changeIds = intArrayOf(R.id.sellaren_row_0_change, R.id.sellaren_row_1_change, R.id.sellaren_row_2_change)

        // take caps tickers at the row count, so extra tickers are dropped. For example, with 5
        // tickers, rows 0 to 2 are filled and the last two tickers are ignored.
        val tickers = strategy.tickers.take(rowIds.size)
        rowIds.forEachIndexed { i, rowId ->
            val ticker = tickers.getOrNull(i)
            // Rows past the ticker count are hidden. With 2 tickers, row 2 is GONE.
            if (ticker == null) {
                views.setViewVisibility(rowId, View.GONE)
            } else {
                views.setViewVisibility(rowId, View.VISIBLE)
                views.setTextViewText(symbolIds[i], ticker.symbol)

                // Shares text is optional per row, and a null result hides that row's shares view.
                val sharesText = WidgetFormat.shares(ticker.shares)
                if (sharesText == null) {
                    views.setViewVisibility(sharesIds[i], View.GONE)
                } else {
                    views.setViewVisibility(sharesIds[i], View.VISIBLE)
                    views.setTextViewText(sharesIds[i], sharesText)
                }

                views.setTextViewText(priceIds[i], WidgetFormat.price(ticker.price))

                val pct = WidgetFormat.changePct(ticker.changePct)
                if (pct == null) {
                    views.setViewVisibility(changeIds[i], View.GONE)
                } else {
                    views.setViewVisibility(changeIds[i], View.VISIBLE)
                    views.setTextViewText(changeIds[i], pct)
                    views.setTextColor(changeIds[i], ctx.getColor(WidgetFormat.changeColor(ticker.changePct)))
                }
            }
        }
        // The no-ticker placeholder appears only when the strategy has no tickers at all.
        views.setViewVisibility(R.id.sellaren_no_ticker, if (tickers.isEmpty()) View.VISIBLE else View.GONE)

        // The maximum is 100, so positionProgress is read on a 0 to 100 scale. The final false
        // keeps the bar determinate.
        views.setProgressBar(R.id.sellaren_bar, 100, WidgetFormat.positionProgress(strategy.positionPct), false)
        views.setTextViewText(
            R.id.sellaren_position,
            WidgetFormat.positionPct(ctx, strategy.positionPct)
        )
        views.setTextViewText(R.id.sellaren_footer, WidgetFormat.footer(ctx, strategy.signalDate))

        views.setOnClickPendingIntent(R.id.sellaren_root, deepLink(ctx, strategy.id, requestCode = 0))
        return views
    }

    /**
     * Overview mode: up to 4 strategies triggered today; when nothing has triggered today it
     * shows up to 3 quiet rows, dimmed, plus a subtitle. Rows are individually deep-linked.
     */
    fun overview(ctx: Context, list: List<WidgetStore.Strategy>): RemoteViews {
        // An empty list gives the empty layout. Past this point, shown always has at least one
        // entry: if nothing is triggered, every strategy in the non-empty list is quiet.
        if (list.isEmpty()) return empty(ctx, R.layout.sellaren_widget_overview)
        val views = RemoteViews(ctx.packageName, R.layout.sellaren_widget_overview)

        views.setViewVisibility(R.id.sellaren_empty, View.GONE)
        views.setViewVisibility(R.id.sellaren_content, View.VISIBLE)

        val triggered = list.filter { it.changedToday }
        val quiet = list.filter { !it.changedToday }
        val anyTriggered = triggered.isNotEmpty()
        // Triggered strategies take priority. For example, 6 triggered and 2 quiet show the first
        // 4 triggered in list order. With 0 triggered and 5 quiet, the first 3 quiet ones are
        // shown, dimmed.
        val shown = if (anyTriggered) triggered.take(MAX_ROWS) else quiet.take(3)

        views.setViewVisibility(
            R.id.sellaren_trigger_badge,
            if (anyTriggered) View.VISIBLE else View.GONE,
        )
        views.setViewVisibility(
            R.id.sellaren_quiet_badge,
            if (anyTriggered) View.GONE else View.VISIBLE,
        )
        if (anyTriggered) {
            // The badge counts all triggered strategies, not just the rows shown. With 6
            // triggered, it reports 6 while only 4 rows appear.
            views.setTextViewText(
                R.id.sellaren_trigger_badge,
                ctx.getString(R.string.sellaren_widget_triggered_n, triggered.size),
            )
        }
        // The recent label appears only in quiet mode, where it captions the dimmed rows.
        views.setViewVisibility(
            R.id.sellaren_recent_label,
            if (anyTriggered) View.GONE else View.VISIBLE,
        )

        // The footer carries the signal date of the first shown row.
        views.setTextViewText(R.id.sellaren_footer, WidgetFormat.footer(ctx, shown.firstOrNull()?.signalDate))

        val rowIds = intArrayOf(R.id.sellaren_ov_0, R.id.sellaren_ov_1, R.id.sellaren_ov_2, R.id.sellaren_ov_3)
        // Hairline separators sit between adjacent rows (sep[i] precedes row[i + 1]) and follow
        // that row's visibility, so they never dangle next to a hidden row.
        val sepIds = intArrayOf(R.id.sellaren_sep_0, R.id.sellaren_sep_1, R.id.sellaren_sep_2)
        // Because shown is a prefix of the list, the visible rows are contiguous. Row 0 has no
        // preceding separator, since getOrNull(-1) returns null.
        rowIds.forEachIndexed { i, rowId ->
            val strategy = shown.getOrNull(i)
            if (strategy == null) {
                views.setViewVisibility(rowId, View.GONE)
                sepIds.getOrNull(i - 1)?.let { views.setViewVisibility(it, View.GONE) }
            } else {
                views.setViewVisibility(rowId, View.VISIBLE)
                sepIds.getOrNull(i - 1)?.let { views.setViewVisibility(it, View.VISIBLE) }
                // In quiet mode, dimmed is true for every row, so no row is highlighted.
                renderOverviewRow(ctx, views, rowId, strategy, i, dimmed = !anyTriggered)
            }
        }

        // Truncation hint: how many triggered signals the fixed rows could not fit.
        val overflow = if (anyTriggered) triggered.size - shown.size else 0
        // Continuing the example, 6 triggered leave an overflow of 2, and the tail reports 2 more.
        // In quiet mode the overflow is 0 and the all-quiet text is used.
        val tail = when {
            overflow > 0 -> ctx.getString(R.string.sellaren_widget_more_triggered, overflow)
            !anyTriggered && quiet.isNotEmpty() -> ctx.getString(R.string.sellaren_widget_all_quiet)
            else -> null
        }
        // A null tail hides the view; text is written only when there is something to show.
        views.setViewVisibility(R.id.sellaren_tail, if (tail != null) View.VISIBLE else View.GONE)
        if (tail != null) views.setTextViewText(R.id.sellaren_tail, tail)

        return views
    }

    /**
     * Fills one overview row. The index selects the row's id set and also serves as its request
     * code, so rows 0 to 3 each get their own PendingIntent.
     */
    private fun renderOverviewRow(
        ctx: Context,
        views: RemoteViews,
        rowId: Int,
        s: WidgetStore.Strategy,
        index: Int,
        dimmed: Boolean = false,
    ) {
        val ids = OverviewRowIds.forRow(index)
        // ifEmpty catches only an empty name; a name made of spaces is shown as it is.
        views.setTextViewText(ids.name, s.name.ifEmpty { ctx.getString(R.string.sellaren_widget_fallback_name) })
        // Dimmed rows get a separator-coloured dot, a grey name and no action.
        val highlighted = s.changedToday && !dimmed
        // Only highlighted rows get the solid trigger colour on their dot. All other rows get the
        // separator colour.
        views.setInt(
            ids.dot,
            "setColorFilter",
            ctx.getColor(
                if (highlighted) R.color.sellaren_widget_trigger_solid else R.color.sellaren_widget_separator
            ),
        )
        val nameColor = ctx.getColor(
            if (dimmed) R.color.sellaren_widget_text_gray else R.color.sellaren_widget_text_primary
        )
        views.setTextColor(ids.name, nameColor)

        // The action shows only on highlighted rows with a non-blank title. Otherwise the quote
        // view takes its place.
        val showAction = highlighted && !s.actionTitle.isNullOrBlank()
        views.setViewVisibility(ids.action, if (showAction) View.VISIBLE else View.GONE)
        views.setViewVisibility(ids.quote, if (showAction) View.GONE else View.VISIBLE)
        if (showAction) views.setTextViewText(ids.action, s.actionTitle)

        // Only the first ticker is shown. With no ticker, symbol and change are hidden and the
        // placeholder is shown.
        val t = s.tickers.firstOrNull()
        if (t == null) {
            views.setViewVisibility(ids.symbol, View.GONE)
            views.setViewVisibility(ids.change, View.GONE)
            views.setViewVisibility(ids.noTicker, View.VISIBLE)
        } else {
            views.setViewVisibility(ids.noTicker, View.GONE)
            views.setViewVisibility(ids.symbol, View.VISIBLE)
            views.setTextViewText(ids.symbol, t.symbol)
            val pct = WidgetFormat.changePct(t.changePct)
            if (pct == null) {
                views.setViewVisibility(ids.change, View.GONE)
            } else {
                views.setViewVisibility(ids.change, View.VISIBLE)
                views.setTextViewText(ids.change, pct)
                views.setTextColor(ids.change, ctx.getColor(WidgetFormat.changeColor(t.changePct)))
            }
        }
        views.setTextViewText(ids.pillText, WidgetFormat.pillText(ctx, s.state))
        views.setTextColor(ids.pillText, ctx.getColor(WidgetFormat.stateColor(s.state)))
        views.setInt(ids.pill, "setBackgroundResource", WidgetFormat.pillBackground(s.state))
        views.setTextViewText(ids.position, WidgetFormat.positionPct(ctx, s.positionPct))
        // Each row deep-links to its own strategy, independently of the other rows.
        views.setOnClickPendingIntent(rowId, deepLink(ctx, s.id, requestCode = index))
    }

    /** R.id set for the views of one overview row. */
    private data class RowIds(
        val name: Int,
        val symbol: Int,
        val change: Int,
        val noTicker: Int,
        val pill: Int,
        val pillText: Int,
        val position: Int,
        /** The row's status dot. */
        val dot: Int,
        val action: Int,
        /** Shown in place of [action] when the row has no action to show. */
        val quote: Int,
    )

    /**
     * Maps a row index to that row's view ids, and any index other than 0, 1 or 2 gets the row-3
     * set. In every set, pill and pillText hold the same id, so text, text colour and background
     * all go to one view.
     */
    private object OverviewRowIds {
        fun forRow(index: Int) = when (index) {
            0 -> RowIds(
                R.id.sellaren_ov_0_name, R.id.sellaren_ov_0_symbol, R.id.sellaren_ov_0_change,
                R.id.sellaren_ov_0_noticker, R.id.sellaren_ov_0_pill, R.id.sellaren_ov_0_pill,
                R.id.sellaren_ov_0_position, R.id.sellaren_ov_0_dot, R.id.sellaren_ov_0_action,
                R.id.sellaren_ov_0_quote,
            )
            1 -> RowIds(
                R.id.sellaren_ov_1_name, R.id.sellaren_ov_1_symbol, R.id.sellaren_ov_1_change,
                R.id.sellaren_ov_1_noticker, R.id.sellaren_ov_1_pill, R.id.sellaren_ov_1_pill,
                R.id.sellaren_ov_1_position, R.id.sellaren_ov_1_dot, R.id.sellaren_ov_1_action,
                R.id.sellaren_ov_1_quote,
            )
            2 -> RowIds(
                R.id.sellaren_ov_2_name, R.id.sellaren_ov_2_symbol, R.id.sellaren_ov_2_change,
                R.id.sellaren_ov_2_noticker, R.id.sellaren_ov_2_pill, R.id.sellaren_ov_2_pill,
                R.id.sellaren_ov_2_position, R.id.sellaren_ov_2_dot, R.id.sellaren_ov_2_action,
                R.id.sellaren_ov_2_quote,
            )
            else -> RowIds(
                R.id.sellaren_ov_3_name, R.id.sellaren_ov_3_symbol, R.id.sellaren_ov_3_change,
                R.id.sellaren_ov_3_noticker, R.id.sellaren_ov_3_pill, R.id.sellaren_ov_3_pill,
                R.id.sellaren_ov_3_position, R.id.sellaren_ov_3_dot, R.id.sellaren_ov_3_action,
                R.id.sellaren_ov_3_quote,
            )
        }
    }

    /**
     * Shared fallback for all three layouts, so each layout must define the content, empty,
     * empty-text and root ids. Tapping opens the app root, using request code 9.
     */
    private fun empty(ctx: Context, layoutId: Int): RemoteViews {
        val views = RemoteViews(ctx.packageName, layoutId)
        views.setViewVisibility(R.id.sellaren_content, View.GONE)
        views.setViewVisibility(R.id.sellaren_empty, View.VISIBLE)
        views.setTextViewText(R.id.sellaren_empty_text, ctx.getString(R.string.sellaren_widget_empty))
        views.setOnClickPendingIntent(R.id.sellaren_root, deepLink(ctx, null, requestCode = 9))
        return views
    }

    private fun deepLink(ctx: Context, strategyId: String?, requestCode: Int): PendingIntent {
        val uri = if (strategyId.isNullOrEmpty()) {
            Uri.parse("sellaren://")
        } else {
            Uri.parse("sellaren://signal/" + Uri.encode(strategyId))
        }
        // setPackage restricts the view intent to this app's own activities.
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(ctx.packageName)
        // FLAG_IMMUTABLE stops the holder from filling in the intent. FLAG_UPDATE_CURRENT reuses a
        // matching existing PendingIntent and updates it instead of creating another one.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(ctx, requestCode, intent, flags)
    }

    /** A min width of 0 (unknown) or >= 180dp counts as medium. */
    fun isMediumWidth(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int): Boolean {
        // The minimum width option is in dp, and a missing key reads as 0.
        val opts = mgr.getAppWidgetOptions(appWidgetId)
        val minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        // For example, 179 gives small, while 180, or an unknown 0, gives medium.
        return minW == 0 || minW >= 180
    }
}
