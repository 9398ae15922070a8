/*
 * Stores the widget's strategy data as one raw JSON string in private SharedPreferences and
 * rebuilds typed Strategy and Ticker values on every read. write and clear replace or drop that
 * single entry. readStrategies expects a top-level object holding a "strategies" array. A bad
 * strategy entry or a bad ticker entry rejects the whole payload, not just that item.
 */
package ai.sellaren.widget

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把 server 返的整段 strategy[] 原 JSON 字符串原样写 SharedPreferences;
 * 读取时解析成 [Strategy](最多 6 个)。
 *
 * parse 失败返空数组而不是抛错。
 */
object WidgetStore {

    private const val PREFS = "sellaren_widget"
    /**
     * write, clear and readStrategies all use this one key, so a renamed key makes reads return an
     * empty list until the next write.
     */
    private const val KEY = "widget_signals_v1"

    data class Strategy(
        val id: String?,
        val name: String,
        val state: String?,
        val signalDate: String?,
        val positionPct: Double?,
        val tickers: List<Ticker>,
        /** 今天是否刚换仓。无此字段 → false。 */
        val changedToday: Boolean = false,
        /** 策略简短动作描述。无此字段 → null。 */
        val actionTitle: String? = null,
    )

    data class Ticker(
        val symbol: String,
        val shares: Double?,
        val price: Double?,
        val changePct: Double?,
    )

    /**
     * commit() writes synchronously, so a readStrategies call right after sees the new string; its
     * boolean result is ignored.
     */
    fun write(ctx: Context, json: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, json).commit()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY).commit()
    }

    fun readStrategies(ctx: Context): List<Strategy> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        return try {
            val obj = JSONObject(raw)
            // A missing or non-array "strategies" value gives an empty list rather than an error.
            val arr = obj.optJSONArray("strategies") ?: return emptyList()
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // This return leaves readStrategies itself, not just the buildList lambda, so
                    // entries already added are discarded too.
                    val item = arr.optJSONObject(i) ?: return emptyList()
                    // name 必须;缺失 → 整段返回失败
                    if (!item.has("name") || item.isNull("name")) {
                        return emptyList()
                    }
                    add(
                        Strategy(
                            id = optNullableString(item, "id"),
                            name = item.optString("name"),
                            state = optNullableString(item, "state"),
                            signalDate = optNullableString(item, "signalDate"),
                            positionPct = optNullableDouble(item, "positionPct"),
                            tickers = parseTickers(item.optJSONArray("tickers")) ?: return emptyList(),
                            changedToday = item.optBoolean("changedToday", false),
                            actionTitle = optNullableString(item, "actionTitle"),
                        ),
                    )
                }
            }.take(6)
        } catch (e: Throwable) {
            emptyList()
        }
    }

    private fun parseTickers(arr: JSONArray?): List<Ticker>? {
        if (arr == null) return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // A null here propagates up and rejects the whole payload, not only this strategy.
                val item = arr.optJSONObject(i) ?: return null
                if (!item.has("symbol") || item.isNull("symbol")) return null
                add(
                    Ticker(
                        symbol = item.optString("symbol"),
                        shares = optNullableDouble(item, "shares"),
                        price = optNullableDouble(item, "price"),
                        changePct = optNullableDouble(item, "changePct"),
                    ),
                )
            }
        }
    }

    /**
     * isNull is also true for an absent key, and an empty string maps to null; a number such as 5
     * comes back as "5".
     */
    private fun optNullableString(obj: JSONObject, key: String): String? =
        if (obj.isNull(key)) null else obj.optString(key, "").ifEmpty { null }

    /**
     * optDouble also parses numeric strings, so "1.5" gives 1.5, while "abc" yields NaN and
     * therefore null.
     */
    private fun optNullableDouble(obj: JSONObject, key: String): Double? =
        if (obj.isNull(key) || !obj.has(key)) null else {
            val v = obj.optDouble(key)
            if (v.isNaN()) null else v
        }
}
