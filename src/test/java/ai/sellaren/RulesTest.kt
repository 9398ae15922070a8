/*
 * Checks the rules beneath the jobs directly on WidgetStore, WidgetFormat and WidgetRenderer,
 * without placing any widget. Store tests write raw JSON and read it back. Format tests map a list
 * of inputs so that all cases are compared in one assertion. Renderer tests inflate the
 * RemoteViews with render and inspect visibility and text through the WidgetHost helpers.
 */
package ai.sellaren

import ai.sellaren.WidgetHost.app
import ai.sellaren.WidgetHost.at
import ai.sellaren.WidgetHost.shown
import ai.sellaren.WidgetHost.text
import ai.sellaren.WidgetHost.texts
import ai.sellaren.widget.R
import ai.sellaren.widget.WidgetFormat
import ai.sellaren.widget.WidgetRenderer
import ai.sellaren.widget.WidgetStore
import ai.sellaren.widget.WidgetStore.Strategy
import ai.sellaren.widget.WidgetStore.Ticker
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: what the store accepts, how values are formatted and what the renderer shows. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
  /**
   * Each bad list hides one faulty entry among good ones: a missing name, a ticker without a
   * symbol, a non-object, or a null name after six valid entries. Any of these empties the whole
   * read, and the case is passed as the message so that a failure names it.
   */
  @Test
  fun storeRejectsTheWholeListForOneBadEntry() {
    val valid = (1..6).map { """{"name":"S$it"}""" }
    for (bad in listOf(
      """{"name":"A"},{"state":"LONG"}""",
      """{"name":"A","tickers":[{"price":1}]}""",
      """{"name":"A"},7""",
      (valid + """{"name":null}""").joinToString(","),
    )) {
      WidgetStore.write(app, """{"strategies":[$bad]}""")
      assertEquals(bad, emptyList<Strategy>(), WidgetStore.readStrategies(app))
    }
    // JSON that cannot be parsed reads as an empty list rather than failing.
    WidgetStore.write(app, "{not json")
    assertEquals(emptyList<Strategy>(), WidgetStore.readStrategies(app))

    // Seven valid entries read back as only S1 to S6, so a read keeps at most six.
    WidgetStore.write(app, """{"strategies":[${(valid + """{"name":"S7"}""").joinToString(",")}]}""")
    assertEquals(valid.indices.map { "S${it + 1}" }, WidgetStore.readStrategies(app).map { it.name })
  }

  @Test
  fun storeReadsEmptyStringsAndUnreadableNumbersAsNull() {
    // An empty id reads as null, a null state stays null, and the text values "abc" and "n/a" read
    // as null numbers, while integer shares 12 read as 12.0. Entry B, which has only a name, gets
    // null fields and no tickers.
    WidgetStore.write(
      app,
      """{"strategies":[{"name":"A","id":"","state":null,"positionPct":"abc","signalDate":"2026-12-17",
        "tickers":[{"symbol":"X","shares":12,"price":"n/a","changePct":-1.5}]},{"name":"B"}]}""",
    )
    assertEquals(
      listOf(
        Strategy(null, "A", null, "2026-12-17", null, listOf(Ticker("X", 12.0, null, -1.5))),
        Strategy(null, "B", null, null, null, emptyList()),
      ),
      WidgetStore.readStrategies(app),
    )
  }

  @Test
  fun bridgeWithoutAReactContextLeavesTheDataAlone() {
    WidgetStore.write(app, """{"strategies":[{"name":"A"}]}""")
    // With a null React context, setSignals, clearSignals and reload all leave the stored list
    // untouched.
    val bridge = WidgetHost.bridge(reactContext = null)
    bridge.call("setSignals", "{}")
    bridge.call("clearSignals")
    bridge.call("reload")
    assertEquals(listOf("A"), WidgetStore.readStrategies(app).map { it.name })
  }

  @Test
  fun formatMapsStatesToWordsColoursAndPills() {
    // States are matched ignoring case, so "long" and "Mixed" map as their upper-case forms do.
    // CASH and null share the gray colour and the neutral pill, and null reads as a dash.
    val states = listOf("long", "SHORT", "Mixed", "CASH", null)
    assertEquals(listOf("LONG", "SHORT", "MIXED", "CASH", "—"), states.map { WidgetFormat.pillText(app, it) })
    assertEquals(listOf("Long", "Short", "Mixed", "Cash", "—"), states.map { WidgetFormat.bigText(app, it) })
    assertEquals(
      listOf(R.color.sellaren_widget_long, R.color.sellaren_widget_short, R.color.sellaren_widget_mixed, R.color.sellaren_widget_text_gray, R.color.sellaren_widget_text_gray),
      states.map { WidgetFormat.stateColor(it) },
    )
    assertEquals(
      listOf(R.drawable.sellaren_widget_pill_long, R.drawable.sellaren_widget_pill_short, R.drawable.sellaren_widget_pill_mixed, R.drawable.sellaren_widget_pill_neutral, R.drawable.sellaren_widget_pill_neutral),
      states.map { WidgetFormat.pillBackground(it) },
    )
  }

  @Test
  fun formatNumbersAndDates() {
    // A price gets a dollar sign and two decimals, and null gives a dash. A change always carries
    // a sign, so 0.0 gives "+0.00%" and -1.234 gives "-1.23%"; a null change gives null.
    assertEquals(listOf("$12.50", "—"), listOf(12.5, null).map { WidgetFormat.price(it) })
    assertEquals(listOf("+0.00%", "-1.23%", null), listOf(0.0, -1.234, null).map { WidgetFormat.changePct(it) })
    // A change of zero counts as up, and any negative one, even -0.01, counts as down.
    assertEquals(
      listOf(R.color.sellaren_widget_up, R.color.sellaren_widget_down, R.color.sellaren_widget_text_gray),
      listOf(0.0, -0.01, null).map { WidgetFormat.changeColor(it) },
    )
    // Shares get a thousands separator, and 0 or null give null.
    assertEquals(listOf("×1,234", null, null), listOf(1234.0, 0.0, null).map { WidgetFormat.shares(it) })
    // The position is clamped to 0..100 and its fraction dropped: 150 gives 100, 42.9 gives 42
    // (not 43), and -3 and null both give 0. The progress value follows the same rule.
    assertEquals(
      listOf("100% position", "42% position", "0% position", "0% position"),
      listOf(150.0, 42.9, -3.0, null).map { WidgetFormat.positionPct(app, it) },
    )
    assertEquals(listOf(100, 42, 0), listOf(150.0, 42.9, null).map { WidgetFormat.positionProgress(it) })
    // A full date string keeps only its month and day, other text is shown as it is, and an empty
    // or null date both give "No signal yet".
    assertEquals(
      listOf("Signal 12-17", "Signal Dec 17", "No signal yet", "No signal yet"),
      listOf("2026-12-17", "Dec 17", "", null).map { WidgetFormat.footer(app, it) },
    )
  }

  @Test
  fun actionTextReplacesTheStateRowOrQuoteOnlyWhenTriggeredWithATitle() {
    // The action text shows only for a strategy changed today with a non-blank action; it then
    // hides the state row.
    val buy = render(WidgetRenderer.small(app, strategy("A", changed = true, action = "Buy")))
    assertEquals("Buy", text(buy, R.id.sellaren_action))
    assertFalse(shown(buy.at(R.id.sellaren_state_row)))

    // A blank action counts as none, so the state row and the trigger badge come back.
    val untitled = render(WidgetRenderer.small(app, strategy("A", changed = true, action = " ")))
    assertFalse(shown(untitled.at(R.id.sellaren_action)))
    assertTrue(shown(untitled.at(R.id.sellaren_state_row)) && shown(untitled.at(R.id.sellaren_trigger_badge)))

    // Without changedToday the action is ignored and the quiet badge shows instead.
    val quiet = render(WidgetRenderer.small(app, strategy("A", action = "Buy")))
    assertFalse(shown(quiet.at(R.id.sellaren_action)))
    assertTrue(shown(quiet.at(R.id.sellaren_quiet_badge)))

    // In overview rows the action replaces the quote row by row: A has an action, and B shows its
    // quote.
    val rows = render(WidgetRenderer.overview(app, listOf(strategy("A", changed = true, action = "Buy"), strategy("B", changed = true))))
    assertTrue(shown(rows.at(R.id.sellaren_ov_0_action)) && !shown(rows.at(R.id.sellaren_ov_0_quote)))
    assertTrue(!shown(rows.at(R.id.sellaren_ov_1_action)) && shown(rows.at(R.id.sellaren_ov_1_quote)))
  }

  @Test
  fun tickerRowsAndTheNoTickerPlaceholders() {
    // X has zero shares and a null change, so its row shows only its symbol and price; Y's 5.0
    // shares print as "×5". The medium layout has three rows, so the fourth ticker, W, is not
    // listed.
    val tickers = listOf(Ticker("X", 0.0, 1.0, null), Ticker("Y", 5.0, 2.0, 1.0), Ticker("Z", 1.0, 3.0, 1.0), Ticker("W", 1.0, 4.0, 1.0))
    val medium = render(WidgetRenderer.medium(app, strategy("A", tickers = tickers)))
    assertEquals(listOf("X", "$1.00", "Y", "×5", "$2.00", "+1.00%", "Z", "×1", "$3.00", "+1.00%"), texts(medium.at(R.id.sellaren_row_0)) + texts(medium.at(R.id.sellaren_row_1)) + texts(medium.at(R.id.sellaren_row_2)))
    assertFalse(shown(medium.at(R.id.sellaren_no_ticker)))

    // With no tickers, the medium layout shows its placeholder instead of row 0, the small layout
    // hides its ticker row, and an overview row shows its no-ticker view instead of the symbol.
    val none = strategy("A", tickers = emptyList())
    val empty = render(WidgetRenderer.medium(app, none))
    assertTrue(shown(empty.at(R.id.sellaren_no_ticker)) && !shown(empty.at(R.id.sellaren_row_0)))
    assertFalse(shown(render(WidgetRenderer.small(app, none)).at(R.id.sellaren_ticker_row)))
    val row = render(WidgetRenderer.overview(app, listOf(none)))
    assertTrue(shown(row.at(R.id.sellaren_ov_0_noticker)) && !shown(row.at(R.id.sellaren_ov_0_symbol)))
  }

  @Test
  fun overviewQuietModeShowsThreeDimmedRowsAndTheAllQuietTail() {
    // Four quiet strategies give only three rows and two separators, the quiet badge and the
    // recent label, no trigger badge and no action, gray names, and the all-quiet tail.
    val v = render(WidgetRenderer.overview(app, (1..4).map { strategy("Q$it", action = "Hold") }))
    val rows = listOf(R.id.sellaren_ov_0, R.id.sellaren_ov_1, R.id.sellaren_ov_2, R.id.sellaren_ov_3)
    assertEquals(listOf(true, true, true, false), rows.map { shown(v.at(it)) })
    assertEquals(listOf(true, true, false), listOf(R.id.sellaren_sep_0, R.id.sellaren_sep_1, R.id.sellaren_sep_2).map { shown(v.at(it)) })
    assertTrue(shown(v.at(R.id.sellaren_quiet_badge)) && shown(v.at(R.id.sellaren_recent_label)))
    assertFalse(shown(v.at(R.id.sellaren_trigger_badge)) || shown(v.at(R.id.sellaren_ov_0_action)))
    assertEquals(app.getColor(R.color.sellaren_widget_text_gray), (v.at(R.id.sellaren_ov_0_name) as TextView).currentTextColor)
    assertEquals("All quiet today", text(v, R.id.sellaren_tail))
  }

  /**
   * Defaults give a LONG strategy at 50% with a single ticker, not changed today and with no
   * action.
   */
  private fun strategy(name: String, changed: Boolean = false, action: String? = null, tickers: List<Ticker> = listOf(Ticker("X", 1.0, 1.0, 1.0))) =
    Strategy(name, name, "LONG", "2026-12-17", 50.0, tickers, changed, action)

  /**
   * apply inflates the RemoteViews against a FrameLayout parent and returns the resulting view, so
   * the helpers can search it.
   */
  private fun render(views: RemoteViews): View = views.apply(app, FrameLayout(app))
}
