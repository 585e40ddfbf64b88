package com.syvovio.smartcard

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsThePage() {
        assertTrue(RuntimeEnvironment.getApplication() is SmartCardApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webview = activity.findViewById<com.github.lzyzsd.jsbridge.BridgeWebView>(R.id.webview)
        assertEquals("file:///android_asset/dist/index.html", shadowOf(webview).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        assertTrue(activity.assets.open("dist/index.html").use { it.readBytes() }.isNotEmpty())
    }
}
