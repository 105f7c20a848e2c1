/*
 * Reports whether the device declares the leanback feature, which Android uses to mark TV devices.
 */
package cyou.joiplay.commons.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidTVUtils {

    public static boolean isAndroidTV(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
