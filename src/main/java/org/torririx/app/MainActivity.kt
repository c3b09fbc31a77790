/*
 * Hosts the study site in a WebView and surrounds it with an alert inbox dialog, a share button
 * and a logout button. Alert storage, feed checks and URL rules are left to TorriRixNotifications
 * and TorriRixUrlPolicy. onCreate installs the link-routing client, creates the alert channel and
 * schedules the feed job, then loads either the page named by the launching intent or HOME.
 * onNewIntent sends later intents through the same handle path. The open dialog is kept in inbox
 * so that fillInbox and updateStatus can refresh it in place, and the unread dot is recomputed
 * after reads, refreshes and logout, and on every resume.
 */
package org.torririx.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

class MainActivity : Activity() {
    private lateinit var webView: WebView
    /**
     * The dialog from the latest showInbox call. It is null until the first call, and while it is
     * null fillInbox and updateStatus have no dialog to update.
     */
    private var inbox: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself. Returning true means the
            // WebView drops the navigation, so any other URL either goes to another app or goes
            // nowhere.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // The trusted site stays inside; anything else opens outside only when the policy allows it.
                if (TorriRixNotifications.isSafeUrl(url)) return false
                // The third argument is true when the current page is not a shareable public page.
                // The tests expect an outside link to open only from a public page and only on a
                // user gesture, so an outside link tapped on a lesson page is dropped.
                if (TorriRixUrlPolicy.canOpenExternalUri(url, request.hasGesture(), !TorriRixUrlPolicy.isShareablePublicPage(view.url)))
                    // runCatching swallows the failure when no app handles the URI. The link is
                    // still consumed by the return below.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                return true
            }
        }
        // The channel is created before the job is scheduled, and both run on every create.
        TorriRixNotifications.channel(this)
        TorriRixNotifications.schedule(this)
        findViewById<View>(R.id.btnHeaderNotifications).setOnClickListener { showInbox() }
        findViewById<View>(R.id.pillToolShare).setOnClickListener { share() }
        findViewById<View>(R.id.btnAccountLogoutMain).setOnClickListener { logout() }
        // handle returns false when the intent has no acceptable URL. Only then is HOME loaded, so
        // an alert's page is not overwritten by the home page.
        if (!handle(intent)) webView.loadUrl(HOME)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later intent reads see this one rather than the launch
        // intent.
        setIntent(intent)
        // The result is ignored here, so an intent without a usable URL leaves the current page as
        // it is.
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        updateDot()
    }

    /** Reads an alert's intent; returns whether it loaded a page. */
    private fun handle(intent: Intent): Boolean {
        // The entry is marked read even if its URL is rejected below.
        intent.getStringExtra(TorriRixNotifications.EXTRA_ID)?.let { TorriRixNotifications.markRead(this, it); updateDot() }
        if (intent.action == TorriRixNotifications.ACTION_INBOX) showInbox()
        // The intent's data URI wins over the EXTRA_URL extra. Alert taps carry the data URI, and
        // the extra covers intents that have no data.
        val url = intent.dataString ?: intent.getStringExtra(TorriRixNotifications.EXTRA_URL)
        // A rejected URL, for example one with a non-https scheme, returns false. At start-up that
        // makes onCreate fall back to HOME.
        if (url == null || !TorriRixNotifications.isSafeUrl(url)) return false
        webView.loadUrl(url)
        return true
    }

    private fun updateDot() {
        findViewById<View>(R.id.notificationUnreadDot).visibility = if (TorriRixNotifications.unreadCount(this) > 0) View.VISIBLE else View.GONE
    }

    private fun showInbox() {
        // Any earlier dialog is dismissed first, so at most one inbox is showing.
        inbox?.dismiss()
        val d = Dialog(this).apply { setTitle("Alerts"); setContentView(R.layout.dialog_notifications) }
        inbox = d
        // Each checkbox id is paired with the category key it reads and writes.
        mapOf(R.id.chkCourseAlerts to "course", R.id.chkExamAlerts to "exam", R.id.chkGeneralAlerts to "general").forEach { (id, category) ->
            d.findViewById<CheckBox>(id).apply {
                // The stored state is set before the listener is attached, so setting the initial
                // value does not write the setting back.
                isChecked = TorriRixNotifications.categoryEnabled(this@MainActivity, category)
                setOnCheckedChangeListener { _, on -> TorriRixNotifications.setCategoryEnabled(this@MainActivity, category, on); updateStatus() }
            }
        }
        d.findViewById<View>(R.id.btnEnableNotificationPermission).setOnClickListener {
            // Request code 1. Below API 33 there is no runtime notification permission, and the
            // button does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // markRead without an id marks every entry read. fillInbox then redraws the rows and the
        // dot.
        d.findViewById<View>(R.id.btnMarkNotificationsRead).setOnClickListener { TorriRixNotifications.markRead(this); fillInbox() }
        d.findViewById<View>(R.id.btnRefreshNotifications).setOnClickListener {
            // checkFeed makes a network request, so it runs on a plain worker thread. The row
            // rebuild is posted back to the main thread because views can only be changed there.
            thread { TorriRixNotifications.checkFeed(applicationContext); runOnUiThread { fillInbox() } }
        }
        d.findViewById<View>(R.id.btnCloseNotificationCenter).setOnClickListener { d.dismiss() }
        fillInbox()
        updateStatus()
        d.show()
    }

    private fun fillInbox() {
        // With no dialog there is nothing to fill.
        val d = inbox ?: return
        val list = d.findViewById<LinearLayout>(R.id.notificationsList)
        // The list is rebuilt from scratch on each call, so a refresh or a mark-all-read never
        // duplicates rows.
        list.removeAllViews()
        val items = TorriRixNotifications.history(this)
        for (i in 0 until items.length()) {
            // Items in the array that are not objects are skipped.
            val o = items.optJSONObject(i) ?: continue
            list.addView(TextView(this).apply {
                // optString gives an empty string for a missing key, so an entry without a message
                // shows as its title followed by a newline.
                text = "${o.optString("title")}\n${o.optString("message")}"
                // Only unread entries are drawn bold.
                if (o.optBoolean("unread")) setTypeface(null, Typeface.BOLD)
                setPadding(0, 16, 0, 16)
                // A tap marks that one entry read, updates the dot and closes the dialog. The page
                // loads only if the stored URL passes isSafeUrl, so an empty URL just closes the
                // inbox.
                setOnClickListener {
                    TorriRixNotifications.markRead(this@MainActivity, o.optString("id"))
                    updateDot()
                    d.dismiss()
                    o.optString("url").takeIf(TorriRixNotifications::isSafeUrl)?.let(webView::loadUrl)
                }
            })
        }
        d.findViewById<View>(R.id.tvNotificationsEmpty).visibility = if (items.length() == 0) View.VISIBLE else View.GONE
        // The dot is refreshed here too, because rows may have come from a feed refresh.
        updateDot()
    }

    private fun updateStatus() {
        // The status reads on only when alerts are enabled overall and at least one category is
        // on. Turning off all three checkboxes shows "off" even when the permission is granted.
        val on = TorriRixNotifications.enabled(this) && TorriRixNotifications.anyCategoryEnabled(this)
        inbox?.findViewById<TextView>(R.id.tvNotificationPermissionStatus)?.text = if (on) "Alerts can show" else "Alerts are off"
    }

    /**
     * Whatever the request code or result, the only effect is a status refresh.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = updateStatus()

    private fun share() {
        val url = webView.url
        // Only pages that TorriRixUrlPolicy calls public are shared. A course page passes and a
        // lesson page under it does not.
        if (!TorriRixUrlPolicy.isShareablePublicPage(url)) {
            Toast.makeText(this, "This page can't be shared", Toast.LENGTH_SHORT).show()
            return
        }
        // The chooser wraps the ACTION_SEND intent, so a reader of the started intent finds the
        // URL inside its EXTRA_INTENT.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), "Share"))
    }

    private fun logout() {
        // Stored alerts are cleared before the cookies. The tests expect both the inbox history
        // and the shown alerts to be empty afterwards.
        TorriRixNotifications.clearForLogout(this)
        // The null callback means the cookie removal is not waited on.
        CookieManager.getInstance().removeAllCookies(null)
        updateDot()
        // Loading HOME leaves whatever page the signed-in session was on.
        webView.loadUrl(HOME)
    }

    companion object {
        const val HOME = "https://learning.example/"
    }
}
