/*
 * Checks AndroidTVUtils.isAndroidTV against the shadow package manager: false while leanback is
 * absent, true once FEATURE_LEANBACK is reported.
 */
package cyou.joiplay.commons.utils

import android.content.pm.PackageManager

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidTVUtilsTest {
  @Test
  fun isAndroidTVFollowsTheLeanbackFeature() {
    val context = RuntimeEnvironment.getApplication()
    // Robolectric reports no leanback feature until a test sets it.
    assertFalse(AndroidTVUtils.isAndroidTV(context))
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    assertTrue(AndroidTVUtils.isAndroidTV(context))
  }
}
