package letv.plugin.framework.utils;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {

    /** One worker, so the framework's background work runs in the order it was handed in. */
    private static final ExecutorService sSingleThread = Executors.newSingleThreadExecutor();

    private ThreadUtils() {
    }

    public static void startRunInSingleThread(Runnable runnable) {
        // With one worker, a slow task delays every task handed in after it.
        sSingleThread.execute(runnable);
    }

    public static boolean isNotUIThread() {
        // This is also true on threads without a Looper, where myLooper is null.
        return Looper.myLooper() != Looper.getMainLooper();
    }
}
