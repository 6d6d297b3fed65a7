/*
 * Follows the first-run screens in order. Each next screen is built from the Intent its
 * predecessor started, so any extras passed along reach it. The last step must open MainActivity
 * with FLAG_ACTIVITY_CLEAR_TASK, which removes the onboarding screens from the back stack. The
 * file also checks that the contact link builds a mail chooser whose wrapped Intent carries the
 * info address, and that backing out of a guide started with true returns to MainActivity.
 */
package com.fensatia.ui

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import com.fensatia.R
import com.fensatia.click
import com.fensatia.nextActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Test
    fun introThenEStoresThenPdfInstructionsThenMain() {
        // The false argument is the first-run path, while the last test passes true.
        val intro = Robolectric.buildActivity(IntroActivity::class.java,
            IntroActivity.start(org.robolectric.RuntimeEnvironment.getApplication(), false)).setup().get()
        intro.click(R.id.btn_next)
        assertTrue(intro.isFinishing)
        val stores = Robolectric.buildActivity(AddEStoresActivity::class.java,
            shadowOf(intro).nextStartedActivity).setup().get()
        stores.click(R.id.btn_dismiss1)
        assertTrue(stores.isFinishing)
        val pdf = Robolectric.buildActivity(PdfInstructionsActivity::class.java,
            shadowOf(stores).nextStartedActivity).setup().get()
        pdf.click(R.id.btn_dismiss1)
        val main = shadowOf(pdf).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The check uses a bitwise and, so other flags may also be set.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun theMailLinkWritesToTheInfoAddress() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // Registers a handler for mailto so the mail Intent resolves. The link then opens a
        // chooser, and the actual mail Intent sits in its EXTRA_INTENT.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail.app"; name = "Compose" }
        })
        val activity = Robolectric.buildActivity(AddEStoresActivity::class.java).setup().get()
        activity.click(R.id.showUrl)
        val chooser = shadowOf(activity).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf(activity.getString(R.string.info_fensatia_co_za)), sent.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun backFromAGuideOpenedOnTheMainScreenReturnsThere() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val guide = Robolectric.buildActivity(IntroActivity::class.java, IntroActivity.start(app, true)).setup().get()
        // Started with true, the guide's back press must lead to MainActivity.
        guide.onBackPressed()
        assertEquals(MainActivity::class.java.name, nextActivity(guide))
    }
}
