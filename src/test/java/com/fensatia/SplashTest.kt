/*
 * Checks that the splash screen opens its next screen about three seconds after start: sign-in
 * once the preferences are cleared, and the main screen once isLogin is set. Each check builds a
 * new splash and reads the activity it asked to start.
 */
package com.fensatia

import android.os.Looper
import com.fensatia.ui.MainActivity
import com.fensatia.ui.SignInActivity
import com.fensatia.ui.SplashActivity
import com.fensatia.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    /**
     * Returns the class name of the started activity, or null if none was started.
     */
    private fun nextScreenAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        // At 2900 ms nothing may have started yet, and at 3100 ms it must have, so the splash
        // delay has to fall between these two times.
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun splashOpensSignInWhenSignedOutAndMainWhenSignedIn() {
        PreferenceHelper.getInstance().clearPref()
        assertEquals(SignInActivity::class.java.name, nextScreenAfterSplash())
        // Setting only isLogin, with everything else still cleared, must be enough to route to
        // MainActivity.
        PreferenceHelper.getInstance().isLogin = true
        assertEquals(MainActivity::class.java.name, nextScreenAfterSplash())
    }
}
