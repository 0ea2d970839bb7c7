package letv.plugin.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppUtil {

    private AppUtil() {
    }

    /**
     * @return the host app's versionName, or null when it is unknown
     */
    public static String getAppVersionName(Context context) {
        try {
            // Flags 0 fetch only the basic fields; versionName itself may be null when the app
            // sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
