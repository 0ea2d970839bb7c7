/*
 * Tests of widget services run inside the host's HostService. Calling startService or bindService
 * on a widget context makes the framework ask Android for HostService. startHostService plays
 * Android's part by building that service from the recorded intent, after which the widget
 * service's calls appear. DemoWidget records what the widget's LocalService receives, and it is
 * reset in setup so that calls made during load are not counted.
 */
package letv.plugin.framework.service.host;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.testing.DemoWidget;
import letv.plugin.framework.testing.FrameworkTestCase;
import letv.plugin.framework.testing.RecordingConnection;

public class HostServiceTest extends FrameworkTestCase {

    private static final String ID = DEMO_ID;

    private WidgetContext context;
    private Intent serviceIntent;

    @Before
    public void loadDemoWidget() throws Exception {
        Widget widget = initWithDemoWidget();
        load(widget, listen(widget));
        context = widget.getWidgetContext();
        // The intent names the widget's LocalService and is built against the widget context.
        serviceIntent = new Intent(context, DemoWidget.LocalService.class);
        DemoWidget.reset();
    }

    /** Android's part: starts the HostService the framework asked for. */
    private HostService startHostService() {
        Intent hostIntent = shadowOf(app).getNextStartedService();
        assertEquals(HostService.class.getName(), hostIntent.getComponent().getClassName());
        // Robolectric builds HostService with the framework's intent, runs create and one start
        // command, and returns the instance.
        return Robolectric.buildService(HostService.class, hostIntent).create().startCommand(0, 1).get();
    }

    @Test
    public void widgetServiceStartsInHostService() {
        context.startService(serviceIntent);

        startHostService();

        assertEquals(Arrays.asList("local.onCreate " + ID, "local.onStartCommand"), DemoWidget.calls());
    }

    @Test
    public void bindDeliversBinderAndLastUnbindDestroys() {
        RecordingConnection connection = new RecordingConnection();

        assertTrue(context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE));
        startHostService();

        // The connection sees the component under the widget's package, not the host's.
        assertEquals(new ComponentName(ID, DemoWidget.LocalService.class.getName()), connection.name);
        assertNotNull(connection.binder);
        // Unbinding the only connection runs onUnbind and then onDestroy.
        context.unbindService(connection);
        assertEquals(Arrays.asList("local.onCreate " + ID, "local.onBind", "local.onUnbind", "local.onDestroy"),
                DemoWidget.calls());
    }

    @Test
    public void stopAndMemoryCallsReachWidgetService() {
        context.startService(serviceIntent);
        HostService hostService = startHostService();

        // The host service's memory callbacks are passed on to the running widget service, and
        // stopService through the widget context destroys it.
        hostService.onLowMemory();
        hostService.onTrimMemory(TRIM_MEMORY_MODERATE);
        assertTrue(context.stopService(serviceIntent));

        assertEquals(Arrays.asList("local.onCreate " + ID, "local.onStartCommand", "local.onLowMemory",
                "local.onTrimMemory " + TRIM_MEMORY_MODERATE, "local.onDestroy"), DemoWidget.calls());
    }

    @Test
    public void serviceWithoutLoadableClassRunsNothingAndKeepsHostUp() {
        // An empty class name and a missing class are started first. Neither shows up in calls,
        // and the host service still runs the valid service afterwards and passes on its
        // callbacks.
        context.startService(new Intent().setComponent(new ComponentName(ID, "")));
        context.startService(new Intent().setComponent(new ComponentName(ID, ID + ".Missing")));
        HostService hostService = startHostService();
        context.startService(serviceIntent);

        hostService.onLowMemory();
        // Destroying the host service also destroys the widget service.
        hostService.onDestroy();

        assertEquals(Arrays.asList("local.onCreate " + ID, "local.onStartCommand", "local.onLowMemory", "local.onDestroy"),
                DemoWidget.calls());
    }

    @Test
    public void exitStopsHostServiceAndDropsQueuedCalls() {
        context.startService(serviceIntent);
        startHostService();
        // exit asks Android to stop HostService.
        WidgetManager.exit();
        assertEquals(HostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        initAndWait(() -> WidgetManager.init(app));
        Widget widget = WidgetManager.getWidget(ID);
        load(widget, listen(widget));
        widget.getWidgetContext().startService(serviceIntent);
        // This exit runs before any HostService is started for the start request above, and the
        // checks below show that request runs nothing.
        WidgetManager.exit();
        DemoWidget.reset();

        // A HostService that no widget asked for stops itself and runs nothing.
        HostService unasked = startHostService();
        assertTrue(shadowOf(unasked).isStoppedBySelf());
        assertTrue(DemoWidget.calls().isEmpty());
        // The unasked service stopped itself, so no further stop request is recorded against the
        // app.
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
