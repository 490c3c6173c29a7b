/*
 * Tests a Robolectric activity that asks a mock HTTP server for a version check and renders the
 * reply. Before each test, the "zoodex.api" system property is pointed at the mock server. open
 * builds the activity and waits until its OkHttp client has no running calls, pumping the main
 * looper so callbacks run. One test routes requests by path and checks the rendered text, store
 * buttons and started intents; the other checks the error message on three kinds of failure.
 */
package com.belbenia.zoodex

import android.content.Intent
import android.os.Looper
import android.widget.*
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ForceUpdateTest {
    private val server = MockWebServer()

    /**
     * Trims the trailing slash so the base ends at host and port.
     */
    @Before fun start() { System.setProperty("zoodex.api", server.url("/").toString().trimEnd('/')) }

    @After fun stop() = server.shutdown()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // done is read before idling, so one more idle runs after it turns true; after 10 seconds
        // the loop gives up without failing.
        do { Thread.sleep(20); val d = done(); shadowOf(Looper.getMainLooper()).idle() } while (!d && System.currentTimeMillis() < end)
    }

    private fun open() = Robolectric.buildActivity(forceUpdate::class.java).setup().get()
        .also { a -> waitFor { a.client.dispatcher.runningCallsCount() == 0 } }

    @Test fun showsReleaseAndOpensLinks() {
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
        val icon = server.url("/icon")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/icon") MockResponse().setBody(Buffer().write(png))
                else MockResponse().setBody("""{"url":"https://dl.example/z.apk",
                    "modifications":[{"title":"A","description":"x"},{"title":"B","description":"y"}],
                    "urls":[{"url":"https://s1.example","icon":"$icon"},{"url":"https://s2.example","icon":"$icon"}]}""")
        }
        val activity = open()
        // The query values come from the app, not from the mock response.
        assertEquals("/api/customerApp/v1/version/check?version=2.0.2&build_number=50", server.takeRequest().path)
        // Each entry renders as bullet and title, a newline, then the description, with a blank
        // line between entries.
        assertEquals("• A\nx\n\n• B\ny", activity.findViewById<TextView>(R.id.modif).text.toString())
        val lin = activity.findViewById<LinearLayout>(R.id.lin)
        assertEquals(2, lin.childCount)
        // Child 1 maps to the second entry in urls, so its click opens s2.
        val store = lin.getChildAt(1) as ImageButton
        // The icon loads asynchronously, so the test polls for it.
        waitFor { store.drawable != null }
        assertNotNull(store.drawable)
        store.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://s2.example", started.dataString)
        activity.findViewById<Button>(R.id.dbtn).performClick()
        assertEquals("https://dl.example/z.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun failuresShowMessage() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        server.enqueue(MockResponse().setBody("<html>"))
        // Run 0 gets a 500, run 1 gets an unparsable body, and run 2 hits a stopped server; all
        // three must show the same message.
        repeat(3) {
            if (it == 2) server.shutdown()
            val activity = open()
            assertEquals("Could not check for updates", activity.findViewById<TextView>(R.id.modif).text.toString())
        }
    }
}
