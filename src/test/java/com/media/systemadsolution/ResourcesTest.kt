/*
 * Confirms that the test application sets BaseConfig.applicationContext on start-up and that the
 * module's layouts, attributes and strings resolve. A MediaLoadingView built from an attribute set
 * takes its prepare_name attribute into the start-up tip.
 */
package com.media.systemadsolution

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.media.systemadsolution.view.MediaLoadingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestBackend.start()

    @Test
    fun applicationStartsTheModuleAndResourcesLoad() {
        assertSame(app, BaseConfig.applicationContext)

        val root = LayoutInflater.from(app).inflate(R.layout.activity_ad_player, null)
        assertNotNull(root.findViewById<ViewGroup>(R.id.videoPlayerContainer))

        // In start-up mode, the prepare_name value goes unchanged, trailing space included, in
        // front of the fourth loading tip.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.prepare_name, "Netflix ").build()
        val loading = MediaLoadingView(app, attrs)
        loading.startUp(1000)
        val tip = loading.getChildAt(1) as TextView
        assertEquals("Netflix " + app.getString(R.string.media_loading_tip4), tip.text.toString())
        assertNotNull(loading.background)
    }
}
