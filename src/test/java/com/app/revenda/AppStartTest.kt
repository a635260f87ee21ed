/*
 * Checks that the application Robolectric starts has a defaultApi and that the main layout
 * inflates with its drawer.
 */
package com.app.revenda

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.support.v4.widget.DrawerLayout
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationStartsAndMainLayoutInflates() {
        val app = RuntimeEnvironment.getApplication() as RevendaApplication
        assertNotNull(app.defaultApi)
        // The layout is inflated outside any activity, so its theme attributes are resolved
        // through this wrapper around the application.
        val themed = ContextThemeWrapper(app, R.style.AppTheme_NoActionBar)
        val root = LayoutInflater.from(themed).inflate(R.layout.activity_main, null)
        assertTrue(root.findViewById<DrawerLayout>(R.id.drawer_layout) != null)
    }
}
