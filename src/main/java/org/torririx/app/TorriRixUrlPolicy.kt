/*
 * Decides which URLs the app may trust, share, open outside the app or use as a notification
 * target. isTrustedHttps is the base check that isShareablePublicPage and notificationDestination
 * build on, while canOpenExternalUri uses its own looser scheme rules. Each method is stateless
 * and turns parse errors into false or an empty string.
 */
package org.torririx.app

import java.net.URI
import java.util.Locale

internal object TorriRixUrlPolicy {
    fun isTrustedHttps(url: String?): Boolean {
        if (url.isNullOrBlank() || url.length > 4096) return false
        val candidate = url.trim()
        if (candidate.any { it.isISOControl() || it.isWhitespace() }) return false
        return try {
            val uri = URI(candidate)
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false
            // A port of -1 means none was written, so only an absent port or 443 passes.
            uri.scheme?.lowercase(Locale.ROOT) == "https" &&
                (host == "learning.example" || host == "www.learning.example") &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443) &&
                uri.isAbsolute &&
                !uri.isOpaque
        } catch (_: Exception) {
            false
        }
    }

    fun isShareablePublicPage(url: String?): Boolean {
        if (!isTrustedHttps(url)) return false
        return try {
            // Trimming the trailing slash makes "/courses/" equal "/courses", and turns the root
            // "/" into an empty path, which counts as shareable.
            val path = (URI(url!!.trim()).path ?: "/").trimEnd('/')
            val normalized = path.lowercase(Locale.ROOT)
            // The path is lowercased first, so "/courses/Intro-1" passes, but "/courses/a/b" fails
            // because the slug pattern allows no slash.
            normalized.isEmpty() || normalized == "/courses" || normalized == "/mock-exam" ||
                (normalized.startsWith("/courses/") && normalized.removePrefix("/courses/").matches(Regex("[a-z0-9-]+")))
        } catch (_: Exception) {
            false
        }
    }

    fun notificationDestination(links: List<String?>, courseSlug: String?): String {
        return links.asSequence()
            .mapNotNull { it?.trim().orEmpty() }
            .firstOrNull {
                // Links to the bare host are skipped. If no link qualifies, a valid course slug
                // builds the course URL, and otherwise the result is "".
                isTrustedHttps(it) &&
                    ((try { URI(it).path } catch (_: Exception) { null })?.trim('/')?.isNotEmpty() == true)
            }
            ?: (courseSlug?.trim()?.lowercase(Locale.ROOT) ?: "").takeIf { it.matches(Regex("[a-z0-9-]+")) }
                ?.let { "https://learning.example/courses/$it/" }
            ?: ""
    }

    fun canOpenExternalUri(url: String?, isUserGesture: Boolean, privatePage: Boolean): Boolean {
        if (!isUserGesture || privatePage || url.isNullOrBlank()) return false
        return try {
            val uri = URI(url)
            when (uri.scheme?.lowercase(Locale.ROOT)) {
                "https" -> uri.host?.isNotBlank() == true && uri.userInfo == null
                "tel", "sms", "mailto" -> uri.schemeSpecificPart?.isNotBlank() == true
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }
}
