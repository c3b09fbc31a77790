/*
 * Plain JUnit tests of TorriRixUrlPolicy's string checks, with no Android runtime needed.
 */
package org.torririx.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TorriRixUrlPolicyTest {
    @Test fun trustsOnlyHttpsOnTheStudySite() {
        assertTrue(TorriRixUrlPolicy.isTrustedHttps("https://learning.example/courses/"))
        // An uppercase www host and an explicit port 443 still pass. http, a longer host, another
        // port, user info, a space in the path and null all fail.
        assertTrue(TorriRixUrlPolicy.isTrustedHttps("https://WWW.learning.example:443/x"))
        for (url in listOf("http://learning.example/", "https://learning.example.evil/", "https://learning.example:8443/",
            "https://me@learning.example/", "https://learning.example/a b", null))
            assertFalse(url, TorriRixUrlPolicy.isTrustedHttps(url))
    }

    @Test fun destinationTakesFirstTrustedLinkWithAPathElseTheSlug() {
        assertEquals("https://learning.example/b", TorriRixUrlPolicy.notificationDestination(
            listOf("", "https://elsewhere.example/a", "https://learning.example/", "https://learning.example/b", "https://learning.example/c"), "x"))
        // The slug is trimmed and lowercased. An empty slug or a path-like slug gives an empty
        // string.
        assertEquals("https://learning.example/courses/anatomy/", TorriRixUrlPolicy.notificationDestination(listOf("https://learning.example/"), " Anatomy "))
        assertEquals("", TorriRixUrlPolicy.notificationDestination(emptyList(), ""))
        assertEquals("", TorriRixUrlPolicy.notificationDestination(emptyList(), "../admin"))
    }

    @Test fun shareablePagesAreHomeCoursesMockExamAndACoursePage() {
        for (url in listOf("https://learning.example", "https://learning.example/", "https://learning.example/courses",
            "https://learning.example/mock-exam/", "https://learning.example/courses/anatomy", "https://learning.example/courses/anatomy/"))
            assertTrue(url, TorriRixUrlPolicy.isShareablePublicPage(url))
        // A page below a single course, the account page and other hosts are not shareable.
        for (url in listOf("https://learning.example/courses/anatomy/lesson-1/", "https://learning.example/account/", "https://elsewhere.example/"))
            assertFalse(url, TorriRixUrlPolicy.isShareablePublicPage(url))
    }
}
