/*
 * Tests of a widget's load, start, stop and unload through WidgetManager, using the demo widget
 * installed in setup. Each lifecycle call adds an event string to events, and DemoWidget records
 * the calls the widget's own code receives, so tests check both the framework's side and the
 * widget's. The state values seen are 5 after install or unload, 15 after load or stop, and 25
 * after start. Further tests cover retrying after a failed application start, calls from the wrong
 * thread or in the wrong state, preloading and async launch.
 */
package letv.plugin.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.testing.DemoWidget;
import letv.plugin.framework.testing.FrameworkTestCase;

public class WidgetLifecycleTest extends FrameworkTestCase {

    private static final String ID = DEMO_ID;

    private Widget widget;
    private List<String> events;

    @Before
    public void installDemoWidget() throws Exception {
        widget = initWithDemoWidget();
        events = listen(widget);
    }

    /**
     * The single extra's value, host, comes back from DemoWidget as "activator.start host", which
     * shows that extras reach the activator.
     */
    private static Bundle extras() {
        Bundle extras = new Bundle();
        extras.putString("from", "host");
        return extras;
    }

    @Test
    public void loadMakesWidgetContextFromItsApk() {
        load(widget, events);

        assertEquals(Arrays.asList("22/0"), events);
        assertEquals(15, widget.getState());
        WidgetContext context = WidgetManager.getWidgetContext(ID);
        assertEquals(ID, context.getPackageName());
        Resources resources = context.getResources();
        // The string is looked up under the widget's own package, so it must come from the
        // widget's apk and not from the host.
        assertEquals("Demo widget", resources.getString(resources.getIdentifier("widget_label", "string", ID)));
        assertTrue(context.getClassLoader() instanceof WidgetClassLoader);
        assertTrue(((WidgetImpl) widget).hasLightManifest());
        assertEquals(Arrays.asList("callback.onLoad"), DemoWidget.calls());
    }

    @Test
    public void startCreatesApplicationAndStartsActivator() {
        load(widget, events);

        WidgetManager.widgetStart(widget, extras());

        assertEquals(Arrays.asList("22/0", "12/0"), events);
        assertEquals(25, widget.getState());
        // The application's onCreate runs before the activator starts, and the lifecycle
        // callback's onStart comes last.
        assertEquals(Arrays.asList("callback.onLoad", "app.onCreate " + ID, "activator.start host", "callback.onStart"),
                DemoWidget.calls());
        // The activator receives the very WidgetContext object that the widget exposes.
        assertSame(widget.getWidgetContext(), DemoWidget.startedContext);
        assertEquals(ID, widget.getWidgetContext().getApplicationContext().getPackageName());
    }

    @Test
    public void failingApplicationRollsBackSoStartCanBeRetried() {
        load(widget, events);
        DemoWidget.appFails = true;

        // While the application fails, start reports 11/515 and the state stays at 15. Once
        // appFails is cleared, a second start succeeds.
        WidgetManager.widgetStart(widget, null);

        assertEquals(15, widget.getState());
        DemoWidget.appFails = false;
        WidgetManager.widgetStart(widget, null);
        assertEquals(Arrays.asList("22/0", "11/515", "12/0"), events);
        assertTrue(DemoWidget.calls().contains("app.onCreate " + ID));
    }

    @Test
    public void callbackOfAnotherTypeIsSkipped() {
        ((WidgetImpl) widget).setCallbackClassName(DemoWidget.App.class.getName());

        load(widget, events);

        assertEquals(Arrays.asList("22/0"), events);
        assertEquals(15, widget.getState());
        // A callback class name that points at a class of another type is ignored, and the load
        // still succeeds.
        assertFalse(((WidgetImpl) widget).hasLifecycleCallback());
    }

    @Test
    public void preloadedClassLoaderIsFoundByWidgetId() {
        WidgetPreloader preloader = new WidgetPreloader(app);

        // Preloading takes a list of widgets, and its result is looked up by widget id.
        preloader.startPreload(Collections.singletonList(widget));

        assertNotNull(preloader.getPreloadedClassLoader(ID));
    }

    @Test
    public void asyncLaunchLoadsThenStarts() {
        // Async launch from state 5 loads and starts in one call. Its load event is 10/0, not the
        // 22/0 of a direct load.
        WidgetManager.widgetAsyncLaunch(widget, null);
        idleUntil(() -> events.size() == 2);

        assertEquals(Arrays.asList("10/0", "12/0"), events);
        assertEquals(25, widget.getState());
        // With null extras, the activator call is recorded without the "host" suffix seen in the
        // start test.
        assertTrue(DemoWidget.calls().contains("activator.start"));
    }

    @Test
    public void stopReturnsToLoaded() {
        load(widget, events);
        WidgetManager.widgetStart(widget, null);

        WidgetManager.widgetStop(widget);

        assertEquals(Arrays.asList("22/0", "12/0", "32/0"), events);
        // Stop returns to the state that load left, 15, not to 5.
        assertEquals(15, widget.getState());
        assertTrue(DemoWidget.calls().contains("callback.onStop"));
    }

    @Test
    public void unloadDropsContextAndNextStartIsFirstAgain() {
        load(widget, events);
        WidgetManager.widgetStart(widget, null);
        WidgetManager.widgetStop(widget);

        WidgetManager.widgetUnload(widget);

        assertEquals(Arrays.asList("22/0", "12/0", "32/0", "42/0"), events);
        assertEquals(5, widget.getState());
        // Unload drops the WidgetContext. After DemoWidget.reset, a new load and start run the
        // application's onCreate again.
        assertNull(widget.getWidgetContext());
        assertTrue(DemoWidget.calls().contains("callback.onUnload"));

        DemoWidget.reset();
        load(widget, events);
        WidgetManager.widgetStart(widget, null);
        assertTrue(DemoWidget.calls().contains("app.onCreate " + ID));
    }

    @Test
    public void startAndStopOffUiThreadFail() throws Exception {
        load(widget, events);
        offUiThread(() -> WidgetManager.widgetStart(widget, null));
        WidgetManager.widgetStart(widget, null);
        offUiThread(() -> WidgetManager.widgetStop(widget));

        // Start and stop called off the UI thread each report -1 and change nothing. The start
        // made on the test thread in between still succeeds, so the widget ends started, at 25.
        assertEquals(Arrays.asList("22/0", "11/-1", "12/0", "31/-1"), events);
        assertEquals(25, widget.getState());
    }

    @Test
    public void callsInTheWrongStateFail() {
        // Out-of-order calls each report -2: start and stop before load, and unload while started.
        // Async launch on an already started widget gives 10/0 and then 11/516.
        WidgetManager.widgetStart(widget, null);
        WidgetManager.widgetStop(widget);
        load(widget, events);
        WidgetManager.widgetStart(widget, null);
        WidgetManager.widgetUnload(widget);
        WidgetManager.widgetAsyncLaunch(widget, null);
        // Seven events are expected because the async launch adds two.
        idleUntil(() -> events.size() == 7);

        assertEquals(Arrays.asList("11/-2", "31/-2", "22/0", "12/0", "41/-2", "10/0", "11/516"), events);
        assertEquals(25, widget.getState());
    }

    @Test
    public void loadFailsWhenContextCannotBeMade() {
        // With the apk deleted, load fails with 21/4098 and the widget stays at state 5.
        assertTrue(new File(widget.getLocation()).delete());

        load(widget, events);

        assertEquals(Arrays.asList("21/4098"), events);
        assertEquals(5, widget.getState());
    }
}
