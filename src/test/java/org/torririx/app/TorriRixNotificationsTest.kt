/*
 * Tests how TorriRixNotifications stores, filters and alerts feed entries, using a local server
 * whose status and body are read from code and feed at each request. The permission is granted
 * before each test, so the alert counts reflect only the store's own choices. ids() reads the
 * stored history newest first.
 */
package org.torririx.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorriRixNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alerts get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private var feed = "{}"
    private var code = 200
    /**
     * The server starts as a field initializer, so each test instance gets its own server, and
     * stop() shuts it down after the test.
     */
    private val server = feedServer({ code }) { feed }

    @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    @After fun stop() = server.stop(0)

    private fun ids() = (0 until TorriRixNotifications.history(app).length()).map { TorriRixNotifications.history(app).getJSONObject(it).getString("id") }

    @Test fun feedJobStoresTheFirstSyncSilentlyThenAlertsANewEntryThatOpensItsUrl() {
        feed = """{"notifications":[{"id":"b","title":"Exam","category":"quiz","course_slug":"anatomy"},{"id":"a","title":"Old"}]}"""
        runJob(TorriRixNotificationJobService::class.java)
        // The first sync stores both entries in feed order and shows no alert.
        assertEquals(listOf("b", "a"), ids())
        assertEquals(0, alerts.size)
        // An entry without a URL gets the course page built from its course_slug.
        assertEquals("https://learning.example/courses/anatomy/", TorriRixNotifications.history(app).getJSONObject(0).getString("url"))
        feed = """{"notifications":[{"id":"c","title":"New","message":"Read it","course_url":"https://learning.example/courses/x/"},{"id":"b","title":"Exam"}]}"""
        runJob(TorriRixNotificationJobService::class.java)
        // Only "c" is new. It goes to the front and gets the single alert. Its tap intent opens
        // MainActivity with the entry's URL as data and its id in EXTRA_ID.
        assertEquals(listOf("c", "b", "a"), ids())
        val tap = shadowOf(alerts.single().contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://learning.example/courses/x/", tap.dataString)
        assertEquals("c", tap.getStringExtra(TorriRixNotifications.EXTRA_ID))
    }

    @Test fun aFailedOrEmptyFeedStoresNothingAndKeepsTheNextSyncSilent() {
        code = 500
        feed = """{"notifications":[{"id":"a","title":"A"}]}"""
        // An HTTP 500 makes checkFeed return false and stores nothing.
        assertFalse(TorriRixNotifications.checkFeed(app))
        code = 200
        feed = "{}"
        // An empty object counts as success but stores nothing, so the next feed with entries is
        // still treated as the first sync and stays silent.
        assertTrue(TorriRixNotifications.checkFeed(app))
        feed = """{"notifications":[{"id":"a","title":"A"}]}"""
        assertTrue(TorriRixNotifications.checkFeed(app))
        assertEquals(listOf("a"), ids())
        assertEquals(0, alerts.size)
    }

    @Test fun onlyPublicEntriesWithATitleAreStored() {
        // Audience "All" is accepted, and so is an entry with no id. A "members" audience or a
        // blank title is refused, which leaves two stored entries and two alerts.
        assertTrue(TorriRixNotifications.saveLatest(app, entry("a", "A", "audience" to "All")))
        assertTrue(TorriRixNotifications.saveLatest(app, JSONObject().put("title", "No id")))
        assertFalse(TorriRixNotifications.saveLatest(app, entry("m", "M", "audience" to "members")))
        assertFalse(TorriRixNotifications.saveLatest(app, entry("b", "   ")))
        assertEquals(2, ids().size)
        assertEquals(2, alerts.size)
    }

    @Test fun anEntrySeenBeforeKeepsItsReadStateAndDoesNotAlertAgain() {
        TorriRixNotifications.saveLatest(app, entry("a"))
        TorriRixNotifications.markRead(app, "a")
        // A repeated id returns false, updates the title and keeps the read state. It also shows
        // no second alert.
        assertFalse(TorriRixNotifications.saveLatest(app, entry("a", "Changed")))
        assertEquals(0, TorriRixNotifications.unreadCount(app))
        assertEquals("Changed", TorriRixNotifications.history(app).getJSONObject(0).getString("title"))
        assertEquals(1, alerts.size)
    }

    @Test fun theInboxKeepsTheNewestThirty() {
        // Of 35 feed entries, only n1 through n30 are kept.
        TorriRixNotifications.consumeFeed(app, JSONObject().put("notifications", JSONArray((1..35).map { entry("n$it") })))
        assertEquals((1..30).map { "n$it" }, ids())
        TorriRixNotifications.saveLatest(app, entry("new"))
        assertEquals(30, ids().size)
        // One more entry goes in front and pushes n30 out, so n29 becomes the last.
        assertEquals("new", ids().first())
        assertEquals("n29", ids().last())
    }

    @Test fun aCategoryTurnedOffIsStoredWithoutAnAlert() {
        // The test expects that turning off "Exams" also silences entries whose category is quiz.
        // Such an entry is still stored, while a course entry still alerts.
        TorriRixNotifications.setCategoryEnabled(app, "Exams", false)
        assertTrue(TorriRixNotifications.saveLatest(app, entry("q", "Quiz", "category" to "quiz")))
        assertTrue(TorriRixNotifications.saveLatest(app, entry("c", "Course", "category" to "course")))
        assertEquals(listOf("c", "q"), ids())
        assertEquals(listOf("Course"), alerts.map { it.extras.getString("android.title") })
    }
}
