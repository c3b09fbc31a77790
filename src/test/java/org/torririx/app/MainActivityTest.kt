/*
 * Robolectric tests of MainActivity's start-up, alert intents, inbox dialog, alert settings, link
 * routing, sharing and logout. The helpers read state through shadows: lastLoadedUrl for the
 * WebView, the latest dialog (asserted to be showing) for the inbox, and nextStartedActivity for
 * anything handed to another app. Tests that need feed data start a local HTTP server through
 * feedServer and keep it in server, and stop() shuts it down after each test. Entries are put in
 * place with saveLatest before or during a test to set up unread and read states.
 */
package org.torririx.app

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read takes the shadow of the current notification manager.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Set only by tests that fetch a feed, which is why stop() uses a safe call.
     */
    private var server: com.sun.net.httpserver.HttpServer? = null

    @After fun stop() { server?.stop(0) }

    /**
     * With a null intent the activity gets no URL and loads HOME. setup runs it through create,
     * start and resume.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun MainActivity.web() = findViewById<WebView>(R.id.webView)
    private fun MainActivity.loaded() = shadowOf(web()).lastLoadedUrl
    private fun MainActivity.dot() = findViewById<View>(R.id.notificationUnreadDot).visibility
    /**
     * Asserting isShowing makes view() and rows() fail fast if the inbox has closed.
     */
    private fun inbox(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    private fun <T : View> view(id: Int) = inbox().findViewById<T>(id)
    private fun rows() = view<LinearLayout>(R.id.notificationsList)

    @Test fun startLoadsHomeCreatesTheChannelAndSchedulesTheFeedJob() {
        assertEquals(MainActivity.HOME, start().get().loaded())
        // The feed job must be the only pending job, and it must be bound to
        // TorriRixNotificationJobService.
        assertEquals(TorriRixNotificationJobService::class.java.name, app.getSystemService(JobScheduler::class.java).allPendingJobs.single().service.className)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager::class.java).getNotificationChannel(TorriRixNotifications.CHANNEL_ID).importance)
    }

    /**
     * Entry "a" is saved unread before launch, so reaching zero unread shows that EXTRA_ID marked
     * it read.
     */
    @Test fun anAlertIntentLoadsItsTrustedUrlAndMarksTheEntryRead() {
        TorriRixNotifications.saveLatest(app, entry("a"))
        val open = Intent(Intent.ACTION_VIEW, Uri.parse("https://learning.example/courses/x/")).putExtra(TorriRixNotifications.EXTRA_ID, "a")
        val c = start(open)
        assertEquals("https://learning.example/courses/x/", c.get().loaded())
        assertEquals(0, TorriRixNotifications.unreadCount(app))
        // An intent with no data falls back to the EXTRA_URL extra.
        c.newIntent(Intent().putExtra(TorriRixNotifications.EXTRA_URL, "https://learning.example/mock-exam/"))
        assertEquals("https://learning.example/mock-exam/", c.get().loaded())
        // An outside host is rejected, so the page from the previous intent stays loaded.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/")))
        assertEquals("https://learning.example/mock-exam/", c.get().loaded())
        // A non-https URL in the extra is refused at launch, so HOME loads instead.
        assertEquals(MainActivity.HOME, start(Intent().putExtra(TorriRixNotifications.EXTRA_URL, "javascript:alert(1)")).get().loaded())
    }

    @Test fun anInboxIntentOpensTheInbox() {
        start(Intent(TorriRixNotifications.ACTION_INBOX))
        // The launch intent's action alone opens the inbox. With no entries stored, the empty
        // label shows.
        assertEquals(View.VISIBLE, view<View>(R.id.tvNotificationsEmpty).visibility)
    }

    @Test fun theInboxListsEntriesAndARowTapMarksItReadAndOpensItsUrl() {
        val a = start().get()
        a.findViewById<View>(R.id.btnHeaderNotifications).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.tvNotificationsEmpty).visibility)
        view<View>(R.id.btnCloseNotificationCenter).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        TorriRixNotifications.saveLatest(app, entry("old", "Old", "course_slug" to "anatomy"))
        TorriRixNotifications.saveLatest(app, entry("new", "New"))
        a.findViewById<View>(R.id.btnHeaderNotifications).performClick()
        assertEquals(View.GONE, view<View>(R.id.tvNotificationsEmpty).visibility)
        // Rows are newest first. Neither entry has a message, so each text is the title plus a
        // newline.
        assertEquals(listOf("New\n", "Old\n"), (0 until rows().childCount).map { (rows().getChildAt(it) as TextView).text.toString() })
        // Row 1, the older entry, is still unread, so it is drawn bold.
        assertEquals(Typeface.BOLD, (rows().getChildAt(1) as TextView).typeface.style)
        rows().getChildAt(1).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The row's URL was derived from the course_slug "anatomy" as that course's page.
        assertEquals("https://learning.example/courses/anatomy/", a.loaded())
        // Only the tapped entry became read. The newer entry is still unread, so the dot stays
        // visible.
        assertEquals(listOf(true, false), (0..1).map { TorriRixNotifications.history(app).getJSONObject(it).getBoolean("unread") })
        assertEquals(View.VISIBLE, a.dot())
    }

    @Test fun markAllReadHidesTheDotAndRefreshBringsNewEntries() {
        TorriRixNotifications.saveLatest(app, entry("a"))
        val a = start().get()
        assertEquals(View.VISIBLE, a.dot())
        a.findViewById<View>(R.id.btnHeaderNotifications).performClick()
        view<View>(R.id.btnMarkNotificationsRead).performClick()
        assertEquals(View.GONE, a.dot())
        // After mark-all-read, the rebuilt row is no longer bold.
        assertEquals(Typeface.NORMAL, (rows().getChildAt(0) as TextView).typeface.style)
        server = feedServer { """{"notifications":[{"id":"b","title":"Fresh"}]}""" }
        // The refresh fetches on a worker thread, so the loop below polls for up to 20 s. It idles
        // the main looper so the posted rebuild runs.
        view<View>(R.id.btnRefreshNotifications).performClick()
        val end = System.currentTimeMillis() + 20_000
        while (rows().childCount < 2 && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // The fetched entry sorts first, and since it is unread the dot comes back.
        assertEquals("Fresh\n", (rows().getChildAt(0) as TextView).text.toString())
        assertEquals(View.VISIBLE, a.dot())
    }

    @Test fun alertSettingsAreKeptStopThatCategoryAndTheStatusFollowsThePermission() {
        val a = start().get()
        a.findViewById<View>(R.id.btnHeaderNotifications).performClick()
        // The permission has not been granted yet, so the status reads off.
        assertEquals("Alerts are off", view<TextView>(R.id.tvNotificationPermissionStatus).text)
        view<View>(R.id.btnEnableNotificationPermission).performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric does not call the result back by itself, so the test calls it after
        // granting.
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        assertEquals("Alerts can show", view<TextView>(R.id.tvNotificationPermissionStatus).text)
        // Clicking toggles the exam box off, and its listener stores that.
        view<CheckBox>(R.id.chkExamAlerts).performClick()
        a.findViewById<View>(R.id.btnHeaderNotifications).performClick()
        // Reopening the inbox rebuilds the checkboxes from the stored settings, giving course on,
        // exam off and general on.
        assertEquals(listOf(true, false, true), listOf(R.id.chkCourseAlerts, R.id.chkExamAlerts, R.id.chkGeneralAlerts).map { view<CheckBox>(it).isChecked })
        TorriRixNotifications.saveLatest(app, entry("e", "Exam", "category" to "exam"))
        TorriRixNotifications.saveLatest(app, entry("g", "General"))
        // Both entries are stored, but only the one outside the disabled category is shown as an
        // alert.
        assertEquals(2, TorriRixNotifications.history(app).length())
        assertEquals(listOf("General"), nm.allNotifications.map { it.extras.getString("android.title") })
        view<CheckBox>(R.id.chkCourseAlerts).performClick()
        view<CheckBox>(R.id.chkGeneralAlerts).performClick()
        // With all three categories off, the status reads off even though the permission is
        // granted.
        assertEquals("Alerts are off", view<TextView>(R.id.tvNotificationPermissionStatus).text)
    }

    @Test fun siteLinksStayInsideAndOtherLinksOpenOutsideOnlyOnAGestureFromAPublicPage() {
        val a = start().get()
        val client = shadowOf(a.web()).webViewClient
        // opens asserts that the client did not keep the link inside, then reports whether an
        // activity was started for exactly that URL.
        fun opens(url: String, gesture: Boolean = true): Boolean {
            assertTrue(client.shouldOverrideUrlLoading(a.web(), link(url, gesture)))
            return shadowOf(app).nextStartedActivity?.also { assertEquals(url, it.dataString) } != null
        }
        // A link on the site stays in the WebView even without a gesture, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(a.web(), link("https://learning.example/courses/x/lesson", false)))
        assertNull(shadowOf(app).nextStartedActivity)
        // From HOME, which is a public page, a tapped outside link or a phone link opens outside.
        // An untapped link or an intent-scheme link does not.
        assertTrue(opens("https://elsewhere.example/page"))
        assertTrue(opens("tel:+123"))
        assertFalse(opens("https://elsewhere.example/page", gesture = false))
        assertFalse(opens("intent://x"))
        // Once a lesson page is showing, outside links of any kind are no longer opened.
        a.web().loadUrl("https://learning.example/courses/x/lesson")
        assertFalse(opens("https://elsewhere.example/page"))
        assertFalse(opens("mailto:help@elsewhere.example"))
    }

    @Test fun sharingSendsAPublicPageAndRefusesAPrivateOne() {
        val a = start().get()
        a.web().loadUrl("https://learning.example/courses/anatomy/")
        a.findViewById<View>(R.id.pillToolShare).performClick()
        // The started intent is the chooser, and the shared text is inside its EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "https://learning.example/courses/anatomy/", send.action to send.getStringExtra(Intent.EXTRA_TEXT))
        a.web().loadUrl("https://learning.example/courses/anatomy/lesson-1/")
        a.findViewById<View>(R.id.pillToolShare).performClick()
        // A lesson page starts nothing and shows the refusal toast instead.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("This page can't be shared", ShadowToast.getTextOfLatestToast())
    }

    @Test fun logoutClearsTheInboxAlertsAndCookiesAndGoesHome() {
        // The permission is granted so that saving entry "a" shows an alert, which is counted
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://learning.example/courses/x/"))).get()
        server = feedServer { """{"notifications":[{"id":"a","title":"Title a"}]}""" }
        TorriRixNotifications.saveLatest(app, entry("a"))
        runJob(TorriRixNotificationJobService::class.java)
        CookieManager.getInstance().setCookie("https://learning.example/", "session=1")
        // At this point one alert is shown and the session cookie is set.
        assertEquals(1, nm.allNotifications.size)
        a.findViewById<View>(R.id.btnAccountLogoutMain).performClick()
        // Logout empties the history, removes shown alerts and cookies, hides the dot and goes
        // back to HOME.
        assertEquals(0, TorriRixNotifications.history(app).length())
        assertEquals(0, nm.allNotifications.size)
        assertNull(CookieManager.getInstance().getCookie("https://learning.example/"))
        assertEquals(View.GONE, a.dot())
        assertEquals(MainActivity.HOME, a.loaded())
        runJob(TorriRixNotificationJobService::class.java)
        // The next job run stores the served entry again but shows no alert. After a logout the
        // test expects the first fetch to be stored silently.
        assertEquals(1, TorriRixNotifications.history(app).length())
        assertEquals(0, nm.allNotifications.size)
    }
}
