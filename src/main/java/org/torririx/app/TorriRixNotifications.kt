/*
 * Keeps a capped on-device inbox of feed notifications in shared preferences and raises system
 * notifications for new entries. checkFeed, run by the periodic job that schedule registers,
 * fetches the control JSON and hands it to consumeFeed. consumeFeed passes each entry through
 * saveLatest, which deduplicates by id, rewrites the inbox with that entry first, and calls post
 * only for unseen entries when alerts are allowed. The inbox methods are synchronized on this
 * object, so their read-modify-write of the stored JSON string is serialized between the job
 * thread and other callers. clearForLogout wipes the inbox and the first-sync marker, so the next
 * feed is stored silently again.
 */
package org.torririx.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

object TorriRixNotifications {
    const val CHANNEL_ID = "torririx_alerts_channel"
    private const val PREFS = "torririx_app_prefs"
    private const val INBOX_KEY = "notification_inbox_v2"
    private const val FEED_URL = "https://study-portal.example/wp-json/app/v1/app-control"
    private const val JOB_ID = 4538965
    /**
     * Fifteen minutes in milliseconds (900,000), the shortest interval JobScheduler accepts for
     * periodic jobs.
     */
    private const val PERIOD_MS = 15 * 60 * 1000L
    const val ACTION_INBOX = "org.torririx.app.OPEN_NOTIFICATION_INBOX"
    const val EXTRA_ID = "notification_id"
    const val EXTRA_URL = "target_url"

    /**
     * Set once any feed carries notification data; until then entries are stored without raising
     * alerts.
     */
    private const val FEED_INITIALIZED_KEY = "notification_feed_initialized_v1"
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isSafeUrl(url: String) = TorriRixUrlPolicy.isTrustedHttps(url)

    /**
     * Passes the four link fields, in this order, and the course slug to the URL policy; its
     * result becomes the entry's stored url.
     */
    fun destination(obj: JSONObject): String = TorriRixUrlPolicy.notificationDestination(
        listOf(obj.optString("course_url"), obj.optString("target_url"), obj.optString("link"), obj.optString("url")),
        obj.optString("course_slug")
    )

    /**
     * Folds free-form feed categories into three preference buckets, for example " Quizzes"
     * becomes "exam" and null or "news" becomes "general".
     */
    private fun normalizedCategory(raw: String?): String = when (raw?.trim()?.lowercase()) {
        "course", "courses" -> "course"
        "exam", "quiz", "exams", "quizzes" -> "exam"
        else -> "general"
    }

    /**
     * Categories default to enabled, and the key uses the normalized name, so "courses" and
     * "course" share one switch.
     */
    fun categoryEnabled(context: Context, category: String): Boolean = prefs(context).getBoolean("alert_category_${normalizedCategory(category)}", true)

    fun setCategoryEnabled(context: Context, category: String, enabled: Boolean) {
        prefs(context).edit().putBoolean("alert_category_${normalizedCategory(category)}", enabled).apply()
    }

    fun anyCategoryEnabled(context: Context): Boolean = listOf("course", "exam", "general").any { categoryEnabled(context, it) }

    /**
     * Stores the feed's entries in the inbox. The first synchronization (no feed
     * marker and an empty inbox) caches them silently so that installing the app
     * does not raise a burst of alerts; afterwards new entries may notify.
     */
    fun consumeFeed(context: Context, control: JSONObject): Int {
        val list = control.optJSONArray("notifications")
        val latest = control.optJSONObject("latest_notification")
        val p = prefs(context)
        // Either a completed earlier sync or an existing inbox counts as initialized.
        val initialized = p.getBoolean(FEED_INITIALIZED_KEY, false) || history(context).length() > 0
        var inserted = 0
        list?.let { arr ->
            for (i in minOf(arr.length(), 30) - 1 downTo 0) {
                val obj = arr.optJSONObject(i) ?: continue
                if (saveLatest(context, obj, initialized)) inserted++
            }
        }
        // Handled after the list, so this entry lands at the very front; if it repeats a list
        // entry it is only moved, not counted.
        latest?.let { if (saveLatest(context, it, initialized)) inserted++ }
        // A feed with neither field leaves the marker unset, so a later feed with real entries
        // still counts as the first sync.
        if (list != null || latest != null) p.edit().putBoolean(FEED_INITIALIZED_KEY, true).apply()
        // Number of entries new to the inbox, whether or not an alert was shown for them.
        return inserted
    }

    /**
     * True only when the runtime permission (Android 13 and later), the app-level switch and the
     * channel all allow posting; a channel not yet created gives null importance, which counts as
     * allowed, and any exception gives false.
     */
    fun enabled(context: Context): Boolean = runCatching {
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else true
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = nm.getNotificationChannel(CHANNEL_ID)?.importance != NotificationManager.IMPORTANCE_NONE
        granted && enabled && channel
    }.getOrDefault(false)

    /**
     * Re-creating a channel with an existing ID only updates its name and description and keeps
     * the user's importance setting, so this can run before every post.
     */
    fun channel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CHANNEL_ID, "TorriRix Study Updates", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "New courses, FCPS mock exams and study material published by TorriRix"
            lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
            setShowBadge(true)
        }
        nm.createNotificationChannel(ch)
    }

    fun schedule(context: Context) {
        runCatching {
            val js = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // A pending job is left alone, because scheduling the same ID again would replace it
            // and restart its period.
            if (js.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, TorriRixNotificationJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build()
            js.schedule(job)
        }
    }

    @Synchronized
    fun history(context: Context): JSONArray {
        // A missing or unparsable stored value yields an empty array rather than an exception.
        val raw = prefs(context).getString(INBOX_KEY, "[]") ?: "[]"
        return runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    }

    @Synchronized
    fun unreadCount(context: Context): Int {
        val arr = history(context)
        var c = 0
        // Counts only entries whose unread flag is true; non-object entries and entries without
        // the flag are skipped.
        for (i in 0 until arr.length()) { if (arr.optJSONObject(i)?.optBoolean("unread", false) == true) c++ }
        return c
    }

    @Synchronized
    fun saveLatest(context: Context, source: JSONObject, notifyOnNew: Boolean = true): Boolean {
        // Any other audience, for example "members", is dropped before anything is stored.
        val audience = source.optString("audience", "public").lowercase()
        if (audience !in listOf("", "public", "all")) return false
        val title = source.optString("title", "").trim().take(100)
        if (title.isBlank()) return false
        val message = source.optString("message", "").trim().take(350)
        val category = normalizedCategory(source.optString("category"))
        val url = destination(source)
        // Without a feed id, the id is derived from title, message and url, so identical content
        // delivered twice maps to one inbox entry.
        val id = source.optString("id", "").trim().take(120).ifBlank { "auto_${(title + "|" + message + "|" + url).hashCode()}" }
        val arr = history(context)
        var alreadyStored = false
        for (i in 0 until arr.length()) if (arr.optJSONObject(i)?.optString("id") == id) alreadyStored = true
        // A stored entry keeps its unread flag; an entry not yet stored starts unread.
        val unreadState = arr.toList().firstOrNull { it.optString("id") == id }?.optBoolean("unread", false) ?: true
        val item = JSONObject().apply {
            // A known id keeps its first-seen timestamp; only a missing or zero timestamp is
            // replaced by the current time.
            put("id", id); put("title", title); put("message", message); put("category", category); put("url", url); put("unread", !alreadyStored || unreadState); put("timestamp", arr.toList().firstOrNull { it.optString("id") == id }?.optLong("timestamp", 0L)?.takeIf { it > 0L } ?: System.currentTimeMillis())
        }
        val fresh = JSONArray().put(item)
        // Rebuilds the inbox with the new item first, then the older entries without that id,
        // stopping at 30; a re-delivered item moves to the top and the oldest entry falls off.
        for (i in 0 until arr.length()) { if (fresh.length() >= 30) break; val o = arr.optJSONObject(i) ?: continue; if (o.optString("id") != id) fresh.put(o) }
        prefs(context).edit().putString(INBOX_KEY, fresh.toString()).putString("last_notif_id", id).apply()
        // notifyOnNew is false during the first sync, which fills the inbox without raising
        // alerts.
        if (!alreadyStored && notifyOnNew) post(context, item)
        return !alreadyStored
    }

    private fun JSONArray.toList(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

    /**
     * A null id marks every entry read.
     */
    @Synchronized fun markRead(context: Context, id: String? = null) {
        val arr = history(context)
        for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; if (id == null || o.optString("id") == id) o.put("unread", false) }
        prefs(context).edit().putString(INBOX_KEY, arr.toString()).apply()
    }

    @Synchronized fun clearForLogout(context: Context) {
        prefs(context).edit()
            .remove(INBOX_KEY)
            .remove("last_notif_id")
            .remove("saved_notif_title")
            .remove("saved_notif_message")
            .remove("saved_notif_url")
            .remove("has_unread_notif")
            .remove(FEED_INITIALIZED_KEY)
            .apply()
        // cancelAll removes every notification this app is showing, not only those raised here.
        runCatching { NotificationManagerCompat.from(context).cancelAll() }
    }

    private fun post(context: Context, item: JSONObject) {
        // When alerts are off or the category is muted, the entry stays in the inbox as unread and
        // nothing is shown.
        if (!enabled(context) || !categoryEnabled(context, item.optString("category"))) return
        runCatching {
            channel(context)
            val id = item.optString("id")
            val url = item.optString("url")
            // A URL the policy accepts opens MainActivity with that URI; anything else opens
            // MainActivity with the inbox action.
            val open = if (isSafeUrl(url)) Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity::class.java)
                       else Intent(context, MainActivity::class.java).apply { action = ACTION_INBOX }
            open.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            open.putExtra(EXTRA_ID, id)
            // Using id.hashCode() as the request code gives each entry its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not overwrite another entry's extras; the same hash as the
            // notify ID means a repost replaces the shown notification.
            val pi = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // A generic public version shown on a secure lock screen in place of the private title
            // and message.
            val lock = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle("TorriRix")
                .setContentText("A study update is available")
                .build()
            val n = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(item.optString("title"))
                .setContentText(item.optString("message"))
                .setStyle(NotificationCompat.BigTextStyle().bigText(item.optString("message")))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(lock)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            NotificationManagerCompat.from(context).notify(id.hashCode(), n)
        }
    }

    fun checkFeed(context: Context): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // A torririx.feedUrl system property, when set, replaces the built-in feed URL.
            conn = (URL(System.getProperty("torririx.feedUrl") ?: FEED_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            // Any status other than 200 returns false without touching the inbox or the last-check
            // time.
            if (conn.responseCode != 200) return false
            // The body is cut to 128,000 characters before it is parsed.
            val text = conn.inputStream.bufferedReader().use(BufferedReader::readText).take(128_000)
            consumeFeed(context, JSONObject(text))
            // Recorded only after the body parsed and was consumed, so failed polls leave the
            // previous time.
            prefs(context).edit().putLong("last_notification_check_ms", System.currentTimeMillis()).apply()
            // Network, parse or any other throwable yields false, and the connection is
            // disconnected on every path.
            true
        } catch (_: Throwable) { false } finally { conn?.disconnect() }
    }
}
