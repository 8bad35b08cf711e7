/*
 * Robolectric tests of NotchFactory and the maker-specific AbstractNotch classes it returns.
 * notchFor sets Build.MANUFACTURER through ShadowBuild and clears the factory's static instance,
 * so each call picks a class for the new maker. obtain then calls obtainNotch and returns the
 * NotchProperty handed to its callback. The tests check which class each maker gets, that the
 * result also reaches the static NotchConfig listener, how notch presence follows system features
 * and properties, and which window flags applyNotch sets. tearDown resets both static fields so no
 * test inherits another test's listener or factory.
 */
package com.valrovo.unityproject

import android.app.Activity
import android.view.WindowManager.LayoutParams
import com.valrovo.unityproject.args.NotchProperty
import com.valrovo.unityproject.config.NotchConfig
import com.valrovo.unityproject.config.OnNotchPropertyListener
import com.valrovo.unityproject.core.AbstractNotch
import com.valrovo.unityproject.core.NotchFactory
import com.valrovo.unityproject.manufacturer.GooglePNotch
import com.valrovo.unityproject.manufacturer.HuaweiNotch
import com.valrovo.unityproject.manufacturer.MeizuNotch
import com.valrovo.unityproject.manufacturer.OppoNotch
import com.valrovo.unityproject.manufacturer.SamsungNotch
import com.valrovo.unityproject.manufacturer.SmartisanNotch
import com.valrovo.unityproject.manufacturer.VivoNotch
import com.valrovo.unityproject.manufacturer.XiaomiNotch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NotchTest {
    /**
     * setup() takes the activity through create, start and resume, so it has a window whose
     * attributes applyNotch can change.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        // Both fields are static and outlive a test, so a listener or cached factory would
        // otherwise reach the next test.
        NotchConfig.NotchPropertyListener = null
        ReflectionHelpers.setStaticField(NotchFactory::class.java, "instance", null)
    }

    // Sets the maker and drops the cached factory.
    private fun notchFor(maker: String): AbstractNotch {
        ShadowBuild.setManufacturer(maker)
        // Cleared after setManufacturer, so the factory that getInstance builds sees the new
        // maker.
        ReflectionHelpers.setStaticField(NotchFactory::class.java, "instance", null)
        return NotchFactory.getInstance().notch
    }

    private fun obtain(maker: String): NotchProperty {
        var got: NotchProperty? = null
        notchFor(maker).obtainNotch(activity) { got = it }
        // The callback must run before obtainNotch returns; if it is deferred or never called,
        // got!! throws.
        return got!!
    }

    @Test
    fun getNotchPicksTheMakersClass() {
        val expected = mapOf(
            "HUAWEI" to HuaweiNotch::class.java, "Xiaomi" to XiaomiNotch::class.java,
            "OPPO" to OppoNotch::class.java, "vivo" to VivoNotch::class.java,
            "smartisan" to SmartisanNotch::class.java, "Meizu" to MeizuNotch::class.java,
            "samsung" to SamsungNotch::class.java, "Google" to GooglePNotch::class.java,
            "unknown" to GooglePNotch::class.java,
        )
        // The maker is the failure message; "unknown" is expected to get GooglePNotch, the same
        // class as "Google".
        for ((maker, cls) in expected) assertEquals(maker, cls, notchFor(maker).javaClass)
    }

    @Test
    fun obtainNotchAnswersThroughCallbackAndListener() {
        var heard: NotchProperty? = null
        NotchConfig.NotchPropertyListener = OnNotchPropertyListener { heard = it }
        val got = obtain("Google")
        // The listener must receive the very object the callback got, not an equal copy.
        assertSame(got, heard)
        assertEquals("Google", got.manufacturer)
    }

    @Test
    fun deviceWithoutMarkersHasNoNotch() {
        // Robolectric reports none of these features or properties by default, so every maker
        // should answer with no notch and height 0.
        for (maker in listOf("HUAWEI", "Xiaomi", "OPPO", "vivo", "smartisan", "Meizu", "samsung", "Google")) {
            val p = obtain(maker)
            assertFalse(maker, p.isNotch)
            assertEquals(maker, 0, p.notchHeight)
        }
    }

    @Test
    fun deviceWithMarkersHasNotch() {
        // Both markers are set before the loop, so each maker sees both; only OPPO and Xiaomi are
        // checked, and only for a positive height.
        shadowOf(activity.packageManager).setSystemFeature("com.oppo.feature.screen.heteromorphism", true)
        ShadowSystemProperties.override("ro.miui.notch", "1")
        for (maker in listOf("OPPO", "Xiaomi")) {
            val p = obtain(maker)
            assertTrue(maker, p.isNotch)
            assertTrue(maker, p.notchHeight > 0)
        }
    }

    @Test
    fun applyNotchChangesTheWindowFlags() {
        val notch = notchFor("Google")
        notch.applyNotch(activity, true)
        var lp = activity.window.attributes
        // Kotlin's infix and binds tighter than !=, so this tests the masked FLAG_FULLSCREEN bit.
        assertTrue(lp.flags and LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode)
        // Passing false must undo both changes: the fullscreen bit cleared and the cutout mode
        // back to DEFAULT.
        notch.applyNotch(activity, false)
        lp = activity.window.attributes
        assertEquals(0, lp.flags and LayoutParams.FLAG_FULLSCREEN)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, lp.layoutInDisplayCutoutMode)
    }
}
