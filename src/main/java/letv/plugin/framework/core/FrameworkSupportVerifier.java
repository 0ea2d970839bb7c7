/*
 * Probes by reflection for each hidden class and field the framework depends on, and reports false
 * at the first one missing after logging which it was.
 */
package letv.plugin.framework.core;

import android.content.Context;

import letv.plugin.framework.log.Logger;

/**
 * Checks that this Android build has the hidden parts the framework reaches by reflection.
 */
final class FrameworkSupportVerifier {

    private static final Logger mLogger = new Logger("FrameworkSupportVerifier");

    /**
     * Pairs of class name and field name; getDeclaredField finds only fields declared on that
     * class itself, not inherited ones.
     */
    private static final String[][] REQUIRED_FIELDS = {
            {"android.app.ContextImpl", "mPackageInfo"},
            {"android.content.ContextWrapper", "mBase"},
            {"android.app.Service", "mApplication"},
            {"android.app.ActivityThread", "sPackageManager"},
    };

    private FrameworkSupportVerifier() {
    }

    static boolean verifyFrameworkSupport(Context hostContext) {
        for (String[] required : REQUIRED_FIELDS) {
            try {
                Class.forName(required[0]).getDeclaredField(required[1]);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                mLogger.e("framework unsupported, missing " + required[0] + "." + required[1]);
                return false;
            }
        }
        return true;
    }
}
