package org.torririx.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.net.Uri
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** A feed server on 127.0.0.1 that the app's feed URL setting points at; it answers [status] with [body], read at each request. */
fun feedServer(status: () -> Int = { 200 }, body: () -> String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/wp-json/app/v1/app-control") { ex -> val b = body().toByteArray(); ex.sendResponseHeaders(status(), b.size.toLong()); ex.responseBody.use { it.write(b) } }
    start()
    System.setProperty("torririx.feedUrl", "http://127.0.0.1:${address.port}/wp-json/app/v1/app-control")
}

/** Runs the job as JobScheduler does and waits until it reports finished. */
fun runJob(service: Class<out JobService>) {
    val s = Robolectric.setupService(service)
    s.onStartJob(mock(JobParameters::class.java))
    val end = System.currentTimeMillis() + 20_000
    while (!shadowOf(s).isJobFinished && System.currentTimeMillis() < end) Thread.sleep(10)
}

fun entry(id: String, title: String = "Title $id", vararg extra: Pair<String, Any>) =
    org.json.JSONObject(mapOf("id" to id, "title" to title) + extra)

/** A link the WebView is asked to follow, tapped by the user when [gesture]. */
fun link(url: String, gesture: Boolean): WebResourceRequest = mock(WebResourceRequest::class.java).also {
    `when`(it.url).thenReturn(Uri.parse(url))
    `when`(it.hasGesture()).thenReturn(gesture)
}
