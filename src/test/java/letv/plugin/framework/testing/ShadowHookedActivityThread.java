package letv.plugin.framework.testing;

import android.app.ActivityThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.ReflectionHelpers;

/**
 * Makes the host behave like a device: ActivityThread.getPackageManager() returns
 * ActivityThread.sPackageManager once it is set, as Android does, and Robolectric's own otherwise.
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowHookedActivityThread extends ShadowActivityThread {

    @Implementation
    public static Object getPackageManager() {
        Object packageManager = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");
        // Falls back to Robolectric's package manager while sPackageManager is still null.
        return packageManager != null ? packageManager : ShadowActivityThread.getPackageManager();
    }
}
