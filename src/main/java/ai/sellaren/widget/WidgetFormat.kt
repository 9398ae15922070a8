/*
 * Maps a strategy's state string and numeric fields to the text, color and drawable resources that
 * the widget layouts show. Each state mapping upper-cases its input first, so case does not
 * matter, and null or unrecognised states get a neutral or unknown value.
 */
package ai.sellaren.widget

import android.content.Context
import java.text.NumberFormat
import java.util.Locale

/**
 * Centralised formatting + state -> color/string mapping.
 */
object WidgetFormat {
  /**
   * This gives the short pill label. bigText uses the big-label strings, but both fall back to the
   * same unknown string.
   */
  fun pillText(ctx: Context, state: String?): String =
    when (state?.uppercase()) {
      "LONG" -> ctx.getString(R.string.sellaren_widget_state_long)
      "SHORT" -> ctx.getString(R.string.sellaren_widget_state_short)
      "MIXED" -> ctx.getString(R.string.sellaren_widget_state_mixed)
      "CASH" -> ctx.getString(R.string.sellaren_widget_state_cash)
      else -> ctx.getString(R.string.sellaren_widget_state_unknown)
    }

  // Full words used for the big state label.
  fun bigText(ctx: Context, state: String?): String =
    when (state?.uppercase()) {
      "LONG" -> ctx.getString(R.string.sellaren_widget_big_long)
      "SHORT" -> ctx.getString(R.string.sellaren_widget_big_short)
      "MIXED" -> ctx.getString(R.string.sellaren_widget_big_mixed)
      "CASH" -> ctx.getString(R.string.sellaren_widget_big_cash)
      else -> ctx.getString(R.string.sellaren_widget_state_unknown)
    }

  /**
   * CASH gets the same gray as unknown states. pillBackground has no CASH case, so CASH gets the
   * neutral pill.
   */
  fun stateColor(state: String?): Int =
    when (state?.uppercase()) {
      "LONG" -> R.color.sellaren_widget_long
      "SHORT" -> R.color.sellaren_widget_short
      "MIXED" -> R.color.sellaren_widget_mixed
      "CASH" -> R.color.sellaren_widget_text_gray
      else -> R.color.sellaren_widget_text_gray
    }

  fun pillBackground(state: String?): Int =
    when (state?.uppercase()) {
      "LONG" -> R.drawable.sellaren_widget_pill_long
      "SHORT" -> R.drawable.sellaren_widget_pill_short
      "MIXED" -> R.drawable.sellaren_widget_pill_mixed
      else -> R.drawable.sellaren_widget_pill_neutral
    }

  fun price(p: Double?): String = if (p == null) "—" else String.format(Locale.US, "$%.2f", p)

  fun changePct(p: Double?): String? =
    if (p == null) {
      null
    } else {
      // Zero and positive values get an explicit plus sign, and negatives keep their own minus.
      // For example, 1.5 gives +1.50% and -0.25 gives -0.25%.
      String.format(Locale.US, "%s%.2f%%", if (p >= 0) "+" else "", p)
    }

  fun changeColor(p: Double?): Int =
    when {
      p == null -> R.color.sellaren_widget_text_gray
      p >= 0 -> R.color.sellaren_widget_up
      else -> R.color.sellaren_widget_down
    }

  fun shares(s: Double?): String? {
    // Zero or negative counts return null so the caller can hide the field. The default-locale
    // integer format rounds, so 1234.6 gives ×1,235 in a US locale.
    if (s == null || s <= 0) return null
    val fmt = NumberFormat.getIntegerInstance().apply { maximumFractionDigits = 0 }
    return "×${fmt.format(s)}"
  }

  fun positionPct(ctx: Context, pct: Double?): String {
    // Null counts as 0, and the value is clamped to 0..100 and then truncated. For example, 150.0
    // gives 100 and 42.9 gives 42. positionProgress applies the same rule.
    val clamped = (pct ?: 0.0).coerceIn(0.0, 100.0).toInt()
    return ctx.getString(R.string.sellaren_widget_position_pct, clamped)
  }

  fun positionProgress(pct: Double?): Int = (pct ?: 0.0).coerceIn(0.0, 100.0).toInt()

  fun footer(ctx: Context, signalDate: String?): String {
    if (signalDate.isNullOrEmpty()) return ctx.getString(R.string.sellaren_widget_footer_nodate)
    // A date in the form YYYY-MM-DD is shortened to MM-DD. Any other non-empty string is shown
    // unchanged.
    val parts = signalDate.split("-")
    val mmdd = if (parts.size == 3) "${parts[1]}-${parts[2]}" else signalDate
    return ctx.getString(R.string.sellaren_widget_footer, mmdd)
  }
}
