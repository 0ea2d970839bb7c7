package letv.plugin.framework.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.listener.FrameworkEventListener;
import letv.plugin.framework.utils.IOUtils;

/**
 * A host app on Robolectric: its version is 2.0.0 (code 7), its prebuilt widgets lie in
 * $ANDROID_ROOT/plugin/, and the framework is left with exit() after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FrameworkTestCase {

    /** The id of the demo widget that widgets/demo declares. */
    protected static final String DEMO_ID = "letv.widget.demo";

    protected Application app;
    protected File prebuiltDir;
    protected File scratchDir;
    /** Framework event types in the order the host heard them. */
    protected final List<Integer> frameworkEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps only the event type of each event.
     */
    protected final FrameworkEventListener frameworkListener = event -> frameworkEvents.add(event.getEventType());
    private ClassLoader contextClassLoader;

    @Before
    public void setUpHost() {
        // Saved before the test so that exitFramework can put it back.
        contextClassLoader = Thread.currentThread().getContextClassLoader();
        app = RuntimeEnvironment.getApplication();
        // The mutable PackageInfo lets the host's version be changed in place.
        PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        host.versionName = "2.0.0";
        host.versionCode = 7;
        prebuiltDir = new File(Environment.getRootDirectory(), "plugin");
        // Cleared so that apks from an earlier test are not found again.
        IOUtils.createOrClearDir(prebuiltDir.getPath());
        scratchDir = new File(app.getCacheDir(), "apks");
        DemoWidget.reset();
    }

    @After
    public void exitFramework() {
        WidgetManager.exit();
        // LoadedApk.makeApplication sets the thread's context class loader, which Robolectric needs back.
        Thread.currentThread().setContextClassLoader(contextClassLoader);
    }

    /** Builds a widget apk into the prebuilt folder. */
    protected File prebuilt(String widget, String packageName, int versionCode) throws Exception {
        // Named packageName-versionCode.apk, e.g. letv.widget.demo-1.apk.
        return WidgetApks.build(widget, packageName, versionCode,
                new File(prebuiltDir, packageName + "-" + versionCode + ".apk"));
    }

    /** Builds a widget apk outside the framework's folders. */
    protected File apk(String widget, String packageName, int versionCode) throws Exception {
        return WidgetApks.build(widget, packageName, versionCode,
                new File(scratchDir, packageName + "-" + versionCode + ".apk"));
    }

    /** Runs the host's init call and waits for event 2; frameworkEvents then holds what it sent. */
    protected void initAndWait(Runnable init) {
        // Cleared first so that contains(2) only sees events from this init.
        frameworkEvents.clear();
        WidgetManager.addFrameworkEventListener(frameworkListener);
        init.run();
        idleUntil(() -> frameworkEvents.contains(2));
    }

    /** Inits the framework with the demo widget prebuilt and returns that widget. */
    protected Widget initWithDemoWidget() throws Exception {
        prebuilt("demo", DEMO_ID, 1);
        initAndWait(() -> WidgetManager.init(app));
        return WidgetManager.getWidget(DEMO_ID);
    }

    /** Records the widget's events as "type/error". */
    protected static List<String> listen(Widget widget) {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        widget.addWidgetEventListener(event -> events.add(event.getEventType() + "/" + event.getErrorCode()));
        return events;
    }

    /** Loads the widget as a host does and waits for the result. */
    protected static void load(Widget widget, List<String> events) {
        // Taken before widgetLoad, so any one new event ends the wait, whether success or error.
        int before = events.size();
        WidgetManager.widgetLoad(widget);
        idleUntil(() -> events.size() > before);
    }

    /** Runs the call on a thread that is not the UI thread. */
    protected static void offUiThread(Runnable call) throws InterruptedException {
        // An exception thrown by call ends only that thread and does not reach the caller.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    protected File installDir() {
        return new File(app.getFilesDir(), "plugins");
    }

    protected static List<String> ids(List<Widget> widgets) {
        List<String> ids = new ArrayList<>();
        for (Widget widget : widgets) {
            ids.add(widget.getWidgetId() + ":" + widget.getVersionCode());
        }
        // Sorted so that results do not depend on list order; entries look like
        // "letv.widget.demo:1".
        Collections.sort(ids);
        return ids;
    }

    /** Runs the main looper, where AsyncTask results arrive, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Gives up after 20 s; the 5 ms sleeps let background threads progress between idles.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Runs whatever the satisfying work posted; this also happens when the condition already
        // held.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
