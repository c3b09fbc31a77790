/*
 * Drives the whole app under Robolectric as one test method, steered by start.* system properties,
 * and prints a line after each step instead of asserting. Job runs go through runJob, and the
 * alerts each run adds are found by comparing the notifications matched to inbox entries before
 * and after it. Taps, page loads, link decisions and clicks all act on the one activity controller
 * and WebView. After each action, report idles the main looper and consumes the started intent and
 * the toast it prints, so each line shows only what happened since the previous report. screen
 * draws the activity and any open inbox into a single bitmap.
 */
package org.torririx.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start (README): Robolectric stands in for the device. Grants the alert permission, launches
 * MainActivity, runs the job it scheduled start.runs times start.periodSeconds apart and prints the
 * alerts; then, as a user would, taps the newest alert (start.tap=true), opens a page (start.page),
 * follows a link on it (start.link) and clicks views by id (start.clicks=a,b), printing what each
 * did; last it saves the screen to target/screen.png and prints the inbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun start() {
        // The permission is granted before launch so that alerts can post and the inbox status can
        // read as on.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The launcher intent gives the activity no data or URL extra, so it starts at HOME. setup
        // drives it through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        report("MainActivity started", webView)
        // single() fails unless exactly one job is pending, which here is the one scheduled in
        // onCreate.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        // The interval is printed in whole minutes. For example, 900000 ms prints as 15.
        println("job ${job.id} scheduled every ${job.intervalMillis / 60000} min: ${job.service.className}")
        // The notification ids come from each entry id's hashCode, so alerts() finds a shown alert
        // for each inbox entry that has one.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The alerts shown, newest first, as the inbox orders their entries.
        fun alerts() = TorriRixNotifications.history(app).let { h -> (0 until h.length()).mapNotNull { nm.getNotification(h.getJSONObject(it).getString("id").hashCode()) } }
        // start.runs defaults to 1. The pause of start.periodSeconds (default 0) applies only
        // between runs, never before the first.
        repeat(System.getProperty("start.runs", "1").toInt()) { run ->
            if (run > 0) Thread.sleep(System.getProperty("start.periodSeconds", "0").toLong() * 1000)
            val before = alerts()
            // The job class is loaded by the name the scheduler recorded. The cast is unchecked.
            @Suppress("UNCHECKED_CAST") runJob(Class.forName(job.service.className) as Class<out JobService>)
            // Only alerts that were absent before this run count as its output.
            val fresh = alerts().filter { it !in before }
            println("job run ${run + 1}: ${fresh.size} alert(s)")
            // Where a tap leads is printed as the intent's data URI when it has one, and otherwise
            // as its action, such as the inbox action.
            for (n in fresh) println("  alert: ${n.extras.getString(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} | opens ${shadowOf(n.contentIntent).savedIntent.let { it.dataString ?: it.action }}")
        }
        // The elvis belongs to the inner expression, so "no alert to tap" is printed only when
        // tapping was asked for and no alert exists. firstOrNull takes the newest alert.
        if (System.getProperty("start.tap") == "true") alerts().firstOrNull()?.let {
            it.contentIntent.send()
            // Sending the PendingIntent only records a started activity. Handing that intent to
            // newIntent reaches onNewIntent the way a real tap would.
            controller.newIntent(shadowOf(app).nextStartedActivity)
            report("tap alert '${it.extras.getString(Notification.EXTRA_TITLE)}'", webView)
        } ?: println("tap: no alert to tap")
        // loadUrl directly bypasses shouldOverrideUrlLoading, so the page opens whatever the
        // policy would say about it as a link.
        System.getProperty("start.page")?.let { webView.loadUrl(it); report("open page", webView) }
        System.getProperty("start.link")?.let {
            // The client is only asked about a link the user tapped. When it keeps the link inside
            // (returns false), the page is loaded here.
            val inside = !shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link(it, true))
            if (inside) webView.loadUrl(it)
            report("follow link $it", webView)
        }
        for (name in System.getProperty("start.clicks", "").split(',').filter { it.isNotBlank() }) {
            // Each view name is resolved to a resource id in the app's package.
            val id = app.resources.getIdentifier(name, "id", app.packageName)
            (inbox()?.findViewById(id) ?: activity.findViewById<View>(id)).performClick()
            report("click $name", webView)
        }
        // The screen is saved before the inbox listing is printed.
        screen(activity)
        val entries = TorriRixNotifications.history(app)
        println("inbox: ${entries.length()} entries, ${TorriRixNotifications.unreadCount(app)} unread")
        for (i in 0 until entries.length()) entries.getJSONObject(i).let { println("  ${it.getString("id")} | ${it.getString("title")} | unread=${it.getBoolean("unread")} | ${it.getString("url")}") }
    }

    /**
     * Only the latest dialog counts, and only while it is showing. A dismissed inbox gives null.
     */
    private fun inbox() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Prints what the WebView shows, what was opened outside, a message and the inbox after an action. */
    private fun report(action: String, webView: WebView) {
        Thread.sleep(500) // a refresh reads the feed off the main thread
        // Idling runs queued main-thread tasks, including the row rebuild posted by a refresh.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity consumes the intent. A share chooser has no data, so the shared text
        // is read from its wrapped EXTRA_INTENT.
        val opened = shadowOf(app).nextStartedActivity?.let { "; starts: ${it.action} ${it.dataString ?: it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT)}" }
        // The toast record is reset so the same message is not printed again by the next report.
        val message = ShadowToast.getTextOfLatestToast()?.let { "; message: $it" }.also { ShadowToast.reset() }
        val dialog = inbox()?.let { d -> "; inbox open: ${d.findViewById<TextView>(R.id.tvNotificationPermissionStatus).text}, " +
            "${d.findViewById<LinearLayout>(R.id.notificationsList).childCount} rows" }
        // The dot is found through the WebView's root view, so report needs no activity.
        val dot = if (webView.rootView.findViewById<View>(R.id.notificationUnreadDot).visibility == View.VISIBLE) "shown" else "hidden"
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size
        println("$action: WebView at ${shadowOf(webView).lastLoadedUrl}; unread dot $dot; $shown alert(s) shown${opened ?: ""}${message ?: ""}${dialog ?: ""}")
    }

    private fun screen(activity: MainActivity) {
        val root = activity.window.decorView
        // The bitmap matches the activity's decor view size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        inbox()?.window?.decorView?.let {
            // The dialog is centred horizontally. Its vertical offset is clamped at 0, so a dialog
            // taller than the screen starts at the top.
            canvas.translate((root.width - it.width) / 2f, ((root.height - it.height) / 2f).coerceAtLeast(0f))
            it.draw(canvas)
        }
        // The path is relative to the working directory, and opening the stream fails if the
        // target directory does not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png (${root.width}x${root.height})")
    }
}
