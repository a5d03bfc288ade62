/*
 * Keeps the app's local state in one private SharedPreferences file. Most structured data is
 * stored as JSON text under fixed keys and parsed again on every read. Each write reads the
 * current string, changes a parsed copy and writes it back with apply(), so no in-memory cache has
 * to be kept in sync. The dictionary is seeded from a bundled asset on its first load. Usage
 * counts, recent orders and held orders are capped or ordered lists. Auth, flags, update
 * bookkeeping, the last ticket and the device id are stored as single values.
 */
package com.elvano.vt.store

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LocalStore(private val ctx: Context) {
  private val sp = ctx.getSharedPreferences("wb_vt_store", Context.MODE_PRIVATE)

  data class AuthCache(val phone: String, val status: String, val plan: String, val expireAt: Long, val serverTime: Long, val lastVerifyAt: Long)

  fun saveAuth(a: AuthCache) {
    sp.edit().putString("auth", JSONObject().put("phone", a.phone).put("status", a.status).put("plan", a.plan).put("expireAt", a.expireAt).put("serverTime", a.serverTime).put("lastVerifyAt", a.lastVerifyAt).toString()).apply()
  }
  /**
   * Returns null when nothing is saved or the text will not parse. Fields missing from the JSON
   * fall back to "" or 0 through the opt* getters.
   */
  fun loadAuth(): AuthCache? {
    val s = sp.getString("auth", null) ?: return null
    return try {
      val o = JSONObject(s)
      AuthCache(o.optString("phone"), o.optString("status"), o.optString("plan"), o.optLong("expireAt"), o.optLong("serverTime"), o.optLong("lastVerifyAt"))
    } catch (e: Exception) { null }
  }
  fun clearAuth() { sp.edit().remove("auth").apply() }

  // ---- simple prefs ----
  fun set(key: String, value: String) { sp.edit().putString(key, value).apply() }
  /**
   * The elvis operator covers a null stored value, so callers always get a non-null string.
   */
  fun get(key: String, def: String = ""): String = sp.getString(key, def) ?: def
  fun bigFont() = get("big_font", "0") == "1"
  fun autoPrint() = get("auto_print", "0") == "1"
  fun appendMode() = get("append_mode", "1") == "1"

  // ---- dict (JSON array: [{name, aliases:[...], defaultUnit}, ...]) ----
  @Throws(IOException::class, JSONException::class)
  fun loadDict(): JSONArray {
    // An empty value means the dictionary was never saved. The asset is then read, parsed and
    // saved, so later loads skip the asset. A missing asset throws IOException and malformed JSON
    // throws JSONException.
    val s = get("dict", "")
    if (s.isNotEmpty()) return JSONArray(s)
    val seed = ctx.assets.open("dict.json").bufferedReader().use { it.readText() }
    val arr = JSONArray(seed); saveDict(arr); return arr
  }
  fun saveDict(arr: JSONArray) { sp.edit().putString("dict", arr.toString()).apply() }
  fun addDictItem(name: String, alias: String?, defaultUnit: String): Boolean {
    val arr = loadDict()
    for (i in 0 until arr.length()) {
      val o = arr.getJSONObject(i)
      // When the name already exists, this returns false and adds no entry. The alias test is a
      // substring match on the aliases array's JSON text, so "ap" counts as present when "apple"
      // is listed. The array is saved even when nothing changed.
      if (o.optString("name") == name) { if (!alias.isNullOrBlank() && !o.optJSONArray("aliases")!!.toString().contains(alias)) { val al = o.optJSONArray("aliases") ?: JSONArray(); al.put(alias); o.put("aliases", al) }; saveDict(arr); return false }
    }
    val o = JSONObject().put("name", name).put("defaultUnit", defaultUnit)
    o.put("aliases", if (alias.isNullOrBlank()) JSONArray() else JSONArray().put(alias))
    arr.put(o); saveDict(arr); return true
  }
  /**
   * Copies every entry except those with this name, so duplicates are removed too. The result is
   * written even when nothing matched.
   */
  fun removeDictItem(name: String) { val a = loadDict(); val b = JSONArray(); for (i in 0 until a.length()) if (a.getJSONObject(i).optString("name") != name) b.put(a.getJSONObject(i)); saveDict(b) }

  // ---- usage (name -> {n, p?, q?, u?, m?, t}) ----
  private fun usageJson(): JSONObject { val s = sp.getString("usage", ""); return try { JSONObject(s ?: "") } catch (e: Exception) { JSONObject() } }
  fun bumpUsage(name: String, qty: Double?, unit: String?, price: Double?, mode: String? = null) {
    // Blank names are ignored. A new name starts with n = 1.
    if (name.isBlank()) return; val o = usageJson(); val e = o.optJSONObject(name) ?: JSONObject(); val n = e.optInt("n", 0) + 1; e.put("n", n)
    // 记上次的定价、数量、单位和模式
    if (price != null && price > 0) e.put("p", price); if (qty != null && qty > 0) e.put("q", qty); if (!unit.isNullOrBlank()) e.put("u", unit)
    // Price and quantity are written only when positive, so null or 0 keeps the earlier value. The
    // timestamp t is in seconds.
    if (!mode.isNullOrBlank()) e.put("m", mode); e.put("t", System.currentTimeMillis() / 1000); o.put(name, e); sp.edit().putString("usage", o.toString()).apply()
  }
  data class UsedItem(val name: String, val price: Double?, val qty: Double?, val unit: String?, val count: Int, val mode: String? = null)
  fun topUsed(limit: Int = 9): List<UsedItem> {
    val o = usageJson(); val arr = mutableListOf<UsedItem>()
    /**
     * Mode is not read here, so every item has mode null. A missing n gives a count of 0.
     */
    for (k in o.keys()) { val e = o.optJSONObject(k) ?: continue; arr.add(UsedItem(k, if (e.has("p")) e.optDouble("p") else null, if (e.has("q")) e.optDouble("q") else null, e.optString("u").ifEmpty { null }, e.optInt("n", 0))) }
    /**
     * Sorts by count, highest first, and breaks ties by name. For example, counts 3, 3 and 5 with
     * names b, a and c give c, a, b. Only the first limit items are returned.
     */
    return arr.sortedWith(compareByDescending<UsedItem> { it.count }.thenBy { it.name }).take(limit)
  }
  /**
   * Returns null when no price is stored or it is not positive.
   */
  fun lastPriceOf(name: String): Double? { val e = usageJson().optJSONObject(name) ?: return null; return if (e.has("p")) e.optDouble("p").takeIf { it > 0 } else null }
  fun usedOf(name: String): UsedItem? { val e = usageJson().optJSONObject(name) ?: return null; return UsedItem(name, if (e.has("p")) e.optDouble("p") else null, if (e.has("q")) e.optDouble("q") else null, e.optString("u").ifEmpty { null }, e.optInt("n", 0), e.optString("m").takeIf { it.isNotEmpty() }) }

  // ---- recent (newest-first, max 5) ----
  data class Recent(val id: String, val at: Long, val count: Int, val amount: Double, val rowsJson: String, val grand: Double?)
  private fun recentArr(): JSONArray { val s = sp.getString("recent", ""); return try { JSONArray(s ?: "") } catch (e: Exception) { JSONArray() } }
  @Throws(JSONException::class)
  fun addRecent(rowsJson: String, grand: Double?, count: Int, amount: Double) {
    // Empty orders are skipped. The new entry goes first, then at most 4 of the old ones, which
    // keeps 5 entries, newest first.
    if (rowsJson.isBlank() || rowsJson == "[]") return; val old = recentArr(); val a = JSONArray()
    // The id uses milliseconds and "at" uses seconds. A null grand is stored as JSON null, so
    // listRecent can map it back to null.
    a.put(JSONObject().put("id", System.currentTimeMillis().toString()).put("at", System.currentTimeMillis() / 1000).put("n", count).put("amt", amount).put("rows", rowsJson).put("g", grand ?: JSONObject.NULL))
    for (i in 0 until minOf(old.length(), 4)) a.put(old.getJSONObject(i))
    sp.edit().putString("recent", a.toString()).apply()
  }
  /**
   * A missing amount reads as 0.0.
   */
  fun listRecent(): List<Recent> { val a = recentArr(); val out = mutableListOf<Recent>(); for (i in 0 until a.length()) { val o = a.optJSONObject(i) ?: continue; out.add(Recent(o.optString("id"), o.optLong("at"), o.optInt("n"), o.optDouble("amt", 0.0), o.optString("rows"), if (o.isNull("g")) null else o.optDouble("g"))) }; return out }

  // ---- onboarding flag ----
  fun firstRunDone(): Boolean = get("first_run_done", "0") == "1"
  fun markFirstRunDone() { set("first_run_done", "1") }

  // ---- held orders (挂单, FIFO max 5) ----
  data class Held(val id: String, val at: Long, val rowsJson: String, val count: Int, val amount: Double, val grand: Double?)
  /**
   * A missing key reads as "[]", and text that will not parse gives an empty list.
   */
  private fun heldArr(): JSONArray { return try { JSONArray(get("held", "[]")) } catch (e: Exception) { JSONArray() } }
  /**
   * Sorted newest first by the seconds timestamp. The sort is stable, so entries from the same
   * second keep their stored order.
   */
  fun listHeld(): List<Held> { val a = heldArr(); val out = mutableListOf<Held>(); for (i in 0 until a.length()) { val o = a.optJSONObject(i) ?: continue; out.add(Held(o.optString("id"), o.optLong("at"), o.optString("rows"), o.optInt("n", 0), o.optDouble("amt", 0.0), if (o.has("grand") && !o.isNull("grand")) o.optDouble("grand") else null)) }; return out.sortedByDescending { it.at } }
  fun addHeld(rowsJson: String, grand: Double?, count: Int, amount: Double): String {
    // Removes the oldest entries from the front until fewer than 5 remain. With 5 held, index 0
    // goes and the new order makes 5 again.
    val a = heldArr(); while (a.length() >= 5) a.remove(0)
    val id = System.currentTimeMillis().toString()
    a.put(JSONObject().put("id", id).put("at", System.currentTimeMillis() / 1000).put("rows", rowsJson).put("n", count).put("amt", amount).put("grand", grand ?: JSONObject.NULL))
    sp.edit().putString("held", a.toString()).apply(); return id
  }
  /**
   * Removes the matching order and returns it. The array is written back only on a hit, so an
   * unknown id leaves storage untouched. If ids repeat, every match is removed and the last one is
   * returned.
   */
  fun takeHeld(id: String): Held? { val a = heldArr(); val b = JSONArray(); var hit: Held? = null
    for (i in 0 until a.length()) { val o = a.optJSONObject(i) ?: continue
      if (o.optString("id") == id) hit = Held(o.optString("id"), o.optLong("at"), o.optString("rows"), o.optInt("n", 0), o.optDouble("amt", 0.0), if (o.has("grand") && !o.isNull("grand")) o.optDouble("grand") else null) else b.put(o) }
    if (hit != null) sp.edit().putString("held", b.toString()).apply(); return hit }
  /**
   * Reuses takeHeld and discards the returned order.
   */
  fun dropHeld(id: String) { takeHeld(id) }
  fun heldCount(): Int = heldArr().length()

  // ---- update-check bookkeeping ----
  fun lastUpdateCheck(): Long = get("upd_at", "0").toLongOrNull() ?: 0L
  fun markUpdateCheck() { set("upd_at", (System.currentTimeMillis() / 1000).toString()) }
  fun skippedVersion(): Int = get("upd_skip", "0").toIntOrNull() ?: 0
  fun skipVersion(vc: Int) { set("upd_skip", vc.toString()) }

  // ---- 上一单小票的打印快照 ----
  fun saveLastTicket(json: String) { sp.edit().putString("last_ticket", json).apply() }
  /**
   * Null when no ticket was saved or after clearLastTicket.
   */
  fun loadLastTicket(): String? = sp.getString("last_ticket", null)
  fun clearLastTicket() { sp.edit().remove("last_ticket").apply() }

  // ---- device id ----
  fun deviceId(): String {
    // Once cached, the id no longer changes, even if ANDROID_ID does.
    val cached = sp.getString("device_id", null); if (cached != null) return cached
    val a = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    // Maps the 32-bit hashCode to an unsigned Long, then pads it with zeros to 32 hex digits. A
    // hash of 255 gives 30 zeros followed by "ff". A null ANDROID_ID is hashed as "unknown".
    val h = a.hashCode().toUInt().toLong().and(0xFFFFFFFFL).let { String.format("%032x", it) }   // simple stable 32-hex
    val id = h.take(32); sp.edit().putString("device_id", id).apply(); return id
  }
}
