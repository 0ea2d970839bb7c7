/*
 * Keeps the host context in a static field; getHostContext returns null until init runs, and only
 * this package can call init.
 */
package letv.plugin.framework.core;

import android.content.Context;

/**
 * Gives widgets the host app's context.
 */
public final class ContextProvider {

    private static Context sHostContext;

    private ContextProvider() {
    }

    static void init(Context hostContext) {
        sHostContext = hostContext;
    }

    public static Context getHostContext() {
        return sHostContext;
    }
}
