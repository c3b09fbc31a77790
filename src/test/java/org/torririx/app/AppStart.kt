package org.torririx.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.app.job.JobService
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start (README): Robolectric stands in for the device. Grants the alert permission, launches
 * MainActivity, runs the job it scheduled start.runs times start.periodSeconds apart, prints the
 * alerts, taps the newest with -Dstart.tap=true, saves the screen to target/screen.png and prints the inbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        println("MainActivity started; WebView loads ${shadowOf(webView).lastLoadedUrl}")
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        println("job ${job.id} scheduled every ${job.intervalMillis / 60000} min: ${job.service.className}")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The alerts shown, newest first, as the inbox orders their entries.
        fun alerts() = TorriRixNotifications.history(app).let { h -> (0 until h.length()).mapNotNull { nm.getNotification(h.getJSONObject(it).getString("id").hashCode()) } }
        repeat(System.getProperty("start.runs", "1").toInt()) { run ->
            if (run > 0) Thread.sleep(System.getProperty("start.periodSeconds", "0").toLong() * 1000)
            val before = alerts()
            @Suppress("UNCHECKED_CAST") runJob(Class.forName(job.service.className) as Class<out JobService>)
            val fresh = alerts().filter { it !in before }
            println("job run ${run + 1}: ${fresh.size} alert(s)")
            for (n in fresh) println("  alert: ${n.extras.getString(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} | opens ${shadowOf(n.contentIntent).savedIntent.let { it.dataString ?: it.action }}")
        }
        if (System.getProperty("start.tap") == "true") {
            val newest = alerts().firstOrNull()
            if (newest == null) println("tap: no alert to tap") else {
                newest.contentIntent.send()
                controller.newIntent(shadowOf(app).nextStartedActivity)
                shadowOf(Looper.getMainLooper()).idle()
                println("tap: ${newest.extras.getString(Notification.EXTRA_TITLE)} -> WebView loads ${shadowOf(webView).lastLoadedUrl}" +
                    if (ShadowDialog.getLatestDialog()?.isShowing == true) "; the inbox is open" else "")
            }
        }
        screen(controller.get())
        val inbox = TorriRixNotifications.history(app)
        println("inbox: ${inbox.length()} entries, ${TorriRixNotifications.unreadCount(app)} unread")
        for (i in 0 until inbox.length()) inbox.getJSONObject(i).let { println("  ${it.getString("id")} | ${it.getString("title")} | unread=${it.getBoolean("unread")} | ${it.getString("url")}") }
    }

    private fun screen(activity: MainActivity) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            canvas.translate((root.width - it.width) / 2f, ((root.height - it.height) / 2f).coerceAtLeast(0f))
            it.draw(canvas)
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png (${root.width}x${root.height})")
    }
}
