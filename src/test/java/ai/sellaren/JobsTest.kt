/*
 * Exercises each job end to end under Robolectric: launching MainActivity, its back handling, and
 * the bridge's setSignals, clearSignals and reload calls made as JavaScript makes them, followed
 * by reading what the placed widgets show. Before each test, setUp runs WidgetHost.start so an
 * update broadcast reaches only the provider it names, and then builds a fresh bridge definition.
 * Widgets are placed with place and read with view, which first idles the main looper so pending
 * update broadcasts have been delivered. Payloads are JSON strings built by payload and strategy,
 * so each test spells out only the names, ids and changedToday flags it depends on.
 */
package ai.sellaren

import ai.sellaren.WidgetHost.app
import ai.sellaren.WidgetHost.at
import ai.sellaren.WidgetHost.manager
import ai.sellaren.WidgetHost.place
import ai.sellaren.WidgetHost.resolve
import ai.sellaren.WidgetHost.shown
import ai.sellaren.WidgetHost.tap
import ai.sellaren.WidgetHost.text
import ai.sellaren.WidgetHost.texts
import ai.sellaren.WidgetHost.view
import ai.sellaren.app.MainActivity
import ai.sellaren.widget.R
import ai.sellaren.widget.SignalWideWidgetProvider
import ai.sellaren.widget.SignalWidgetProvider
import ai.sellaren.widget.StrategyOverviewWidgetProvider
import ai.sellaren.widget.WidgetStore
import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** One test a job of ../shared/JOBS.md, each run as the app, the home screen and JavaScript run it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  /**
   * The module definition that the tests call by function name, as JavaScript would; it is rebuilt
   * before every test.
   */
  private lateinit var bridge: ModuleDefinitionData

  @Before
  fun setUp() {
    // This has to run before any widget is placed, because the receivers it registers again are
    // the ones that later update broadcasts reach.
    WidgetHost.start()
    bridge = WidgetHost.bridge()
  }

  @Test
  fun launchRegistersTheSplashAndLoadsMainThroughTheWrappedDelegate() {
    // Creating the activity alone must register it with the splash manager, wrap its delegate and
    // load the main component.
    val activity = Robolectric.buildActivity(MainActivity::class.java).create(Bundle()).get()
    assertSame(activity, SplashScreenManager.registeredActivity)
    assertTrue(activity.reactActivityDelegate is ReactActivityDelegateWrapper)
    // The delegate tags the root view it puts in the content view with the component's name, so
    // the tag shows which component was loaded.
    assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
  }

  @Test
  fun backFinishesAbove30AndMovesTheTaskToBackOn30() {
    val newer = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    newer.onBackPressed()
    assertTrue(newer.isFinishing)

    // SDK_INT is read when the code runs, so it is swapped for R (API 30) here and restored in
    // finally; that way later tests see the real level even if an assertion fails.
    val sdk = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val older = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      older.onBackPressed()
      // On API 30, back moves the task to the back and leaves the activity running instead of
      // finishing it.
      assertTrue(shadowOf(older).isTaskMovedToBack)
      assertFalse(older.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun setSignalsKeepsTheWidgetsData() {
    // Reading the store directly shows that setSignals wrote the payload where the widgets read
    // it.
    bridge.call("setSignals", payload(strategy("Alpha")))
    assertEquals(listOf("Alpha"), WidgetStore.readStrategies(app).map { it.name })
  }

  @Test
  fun clearSignalsDropsTheWidgetsData() {
    bridge.call("setSignals", payload(strategy("Alpha")))
    // clearSignals must leave the store reading as an empty list, not as the last payload.
    bridge.call("clearSignals")
    assertEquals(emptyList<WidgetStore.Strategy>(), WidgetStore.readStrategies(app))
  }

  @Test
  fun reloadUpdatesEachPlacedProviderWithItsOwnIds() {
    val single = place(SignalWidgetProvider::class.java, R.layout.sellaren_widget_small)
    val overview = place(StrategyOverviewWidgetProvider::class.java, R.layout.sellaren_widget_overview)
    bridge.call("setSignals", payload(strategy("Alpha")))
    bridge.call("reload")

    // Only update broadcasts are counted; each must name a single provider class and carry only
    // that provider's own widget ids, one broadcast per placed provider.
    val sent = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
    assertEquals(
      listOf(SignalWidgetProvider::class.java.name to listOf(single), StrategyOverviewWidgetProvider::class.java.name to listOf(overview)),
      sent.map { it.component!!.className to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() },
    )
    // The texts show that reload also re-rendered both widgets with the new data.
    assertTrue("Alpha" in texts(view(single)))
    assertTrue("Alpha" in texts(view(overview)))
  }

  @Test
  fun strategyWidgetTakesItsLayoutFromItsWidthAndAResizeRendersItAgain() {
    bridge.call("setSignals", payload(strategy("Alpha"), strategy("Beta")))
    val unknown = place(SignalWidgetProvider::class.java, R.layout.sellaren_widget_small)
    // A min width of 179 is one below the point where the medium layout begins: no width option
    // gives medium, 179 gives the small layout, and a resize to 180 switches it to medium.
    val narrow = place(SignalWidgetProvider::class.java, R.layout.sellaren_widget_small, minWidth = 179)
    assertTrue(isMedium(view(unknown)))
    assertFalse(isMedium(view(narrow)))
    assertEquals("Alpha", text(view(narrow), R.id.sellaren_name))

    // Changing the options alone re-renders the widget, with no reload, and the strategy shown
    // stays the first one.
    manager.updateAppWidgetOptions(narrow, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180) })
    assertTrue(isMedium(view(narrow)))
    assertEquals("Alpha", text(view(narrow), R.id.sellaren_name))
  }

  @Test
  fun wideWidgetShowsTheFirstStrategyChangedTodayElseTheFirst() {
    // Beta is the only strategy changed today, so the wide widget shows Beta even though Alpha
    // comes first; once neither is changed, it falls back to Alpha.
    bridge.call("setSignals", payload(strategy("Alpha"), strategy("Beta", changed = true)))
    val id = place(SignalWideWidgetProvider::class.java, R.layout.sellaren_widget_medium)
    assertEquals("Beta", text(view(id), R.id.sellaren_name))

    bridge.call("setSignals", payload(strategy("Alpha"), strategy("Beta")))
    bridge.call("reload")
    assertEquals("Alpha", text(view(id), R.id.sellaren_name))
  }

  @Test
  fun overviewListsUpToFourTriggeredWithTheirCountAndTheRest() {
    // Five triggered strategies plus one quiet one: the badge counts 5, the four rows take T1 to
    // T4 in payload order and leave out Quiet, three separators sit between the four rows, and the
    // tail counts the rest, 5 - 4 = 1.
    val triggered = (1..5).map { strategy("T$it", changed = true) }
    bridge.call("setSignals", payload(strategy("Quiet"), *triggered.toTypedArray()))
    val v = view(place(StrategyOverviewWidgetProvider::class.java, R.layout.sellaren_widget_overview))

    assertEquals("5 triggered", text(v, R.id.sellaren_trigger_badge))
    val rows = listOf(R.id.sellaren_ov_0_name, R.id.sellaren_ov_1_name, R.id.sellaren_ov_2_name, R.id.sellaren_ov_3_name)
    assertEquals(listOf("T1", "T2", "T3", "T4"), rows.map { text(v, it) })
    assertTrue(listOf(R.id.sellaren_sep_0, R.id.sellaren_sep_1, R.id.sellaren_sep_2).all { shown(v.at(it)) })
    assertEquals("+1 more triggered", text(v, R.id.sellaren_tail))
  }

  @Test
  fun withNoOrRejectedDataEachWidgetShowsTheEmptyTextThatOpensTheApp() {
    val ids = listOf(
      place(SignalWidgetProvider::class.java, R.layout.sellaren_widget_small),
      place(SignalWideWidgetProvider::class.java, R.layout.sellaren_widget_medium),
      place(StrategyOverviewWidgetProvider::class.java, R.layout.sellaren_widget_overview),
    )
    // A strategy with no name makes the store reject the whole list, so each widget renders only
    // the empty text.
    bridge.call("setSignals", """{"strategies":[{"id":"no-name"}]}""")
    bridge.call("reload")
    for (id in ids) {
      assertEquals(listOf(app.getString(R.string.sellaren_widget_empty)), texts(view(id)))
      // The empty state's root tap opens the bare app scheme, which resolves to MainActivity.
      val intent = tap(view(id).at(R.id.sellaren_root))!!
      assertEquals("sellaren://", intent.dataString)
      assertEquals(MainActivity::class.java.name, resolve(intent))
    }
  }

  @Test
  fun tapsOpenTheAppOnTheStrategy() {
    // An id holding a slash and a question mark is percent-encoded as a single path segment, so
    // "a/b?c" becomes "a%2Fb%3Fc".
    bridge.call("setSignals", payload(strategy("Alpha", id = "a/b?c", changed = true), strategy("Beta", id = "b", changed = true)))
    val intent = tap(view(place(SignalWidgetProvider::class.java, R.layout.sellaren_widget_small)).at(R.id.sellaren_root))!!
    assertEquals("sellaren://signal/a%2Fb%3Fc", intent.dataString)
    assertEquals(MainActivity::class.java.name, resolve(intent))

    val overview = view(place(StrategyOverviewWidgetProvider::class.java, R.layout.sellaren_widget_overview))
    // Overview row 1 holds the second triggered strategy, so its tap opens b.
    assertEquals("sellaren://signal/b", tap(overview.at(R.id.sellaren_ov_1))!!.dataString)
  }

  /**
   * Only the medium layout has the bar view, so finding it tells the two layouts apart.
   */
  private fun isMedium(v: View) = v.findViewById<View>(R.id.sellaren_bar) != null

  private fun payload(vararg strategies: String) = """{"strategies":[${strategies.joinToString(",")}]}"""

  /**
   * Every strategy has state LONG and a single ticker X, and its id defaults to its name.
   */
  private fun strategy(name: String, id: String = name, changed: Boolean = false) =
    """{"id":"$id","name":"$name","state":"LONG","changedToday":$changed,"tickers":[{"symbol":"X"}]}"""
}
