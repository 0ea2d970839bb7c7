/*
 * Every demo class appends one string per callback to a single list held under the class lock.
 * Tests read snapshots through calls() and clear the list with reset() between steps.
 * RemoteService reuses each LocalService handler and changes only the prefix from name(), so the
 * same entries read "remote..." when that subclass ran.
 */
package letv.plugin.framework.testing;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import letv.plugin.framework.base.LifecycleCallback;
import letv.plugin.framework.base.WidgetActivator;
import letv.plugin.framework.base.WidgetContext;

/**
 * The code of the demo widget that widgets/demo declares; each class records what was called.
 */
public final class DemoWidget {

    /** What the widget's classes were told, in order. */
    private static final List<String> calls = new ArrayList<>();

    /** The WidgetContext the activator was last started with. */
    public static WidgetContext startedContext;

    /** Makes the widget application's onCreate throw. */
    public static boolean appFails;

    private DemoWidget() {
    }

    /**
     * Synchronized on the class like calls() and reset(), so appends never interleave with copies
     * or clears.
     */
    private static synchronized void record(String call) {
        calls.add(call);
    }

    /**
     * Returns a copy, so callers can keep or slice it while later calls are recorded.
     */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /**
     * Also clears the started context and the failure switch, so no state carries over between
     * tests.
     */
    public static synchronized void reset() {
        calls.clear();
        startedContext = null;
        appFails = false;
    }

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // It throws before recording, so a failing application leaves no "app.onCreate" entry.
            if (appFails) {
                throw new IllegalStateException("app.onCreate fails");
            }
            // In the tests the package name is the widget id, as the expected lists show.
            record("app.onCreate " + getPackageName());
        }
    }

    public static class Activator implements WidgetActivator {
        @Override
        public void start(WidgetContext context) {
            startedContext = context;
            record("activator.start");
        }

        @Override
        public void start(WidgetContext context, Bundle extras) {
            startedContext = context;
            // A missing "from" key is recorded as "activator.start null".
            record("activator.start " + extras.getString("from"));
        }
    }

    public static class Callback implements LifecycleCallback {
        @Override
        public void onLoad() {
            record("callback.onLoad");
        }

        @Override
        public void onStart(Bundle extras) {
            record("callback.onStart");
        }

        @Override
        public void onStop() {
            record("callback.onStop");
        }

        @Override
        public void onUnload() {
            record("callback.onUnload");
        }
    }

    /** A service in the widget's own process; its name says which one ran. */
    public static class LocalService extends Service {
        /**
         * The same Binder goes to every bind of one service instance.
         */
        public final Binder binder = new Binder();

        String name() {
            return "local";
        }

        @Override
        public void onCreate() {
            record(name() + ".onCreate " + getPackageName());
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            record(name() + ".onStartCommand");
            // Tells Android not to recreate the service after it is killed.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            record(name() + ".onBind");
            return binder;
        }

        @Override
        public boolean onUnbind(Intent intent) {
            record(name() + ".onUnbind");
            // Returning false means onRebind is not requested for later binds.
            return false;
        }

        @Override
        public void onLowMemory() {
            record(name() + ".onLowMemory");
        }

        @Override
        public void onTrimMemory(int level) {
            record(name() + ".onTrimMemory " + level);
        }

        @Override
        public void onDestroy() {
            record(name() + ".onDestroy");
        }
    }

    /** Declared with android:process=":remote". */
    public static class RemoteService extends LocalService {
        @Override
        String name() {
            return "remote";
        }
    }
}
