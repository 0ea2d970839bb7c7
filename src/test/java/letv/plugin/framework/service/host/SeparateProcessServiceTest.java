/*
 * Checks that a widget service meant for a separate process runs through
 * HostServiceSeparateProcess. The widget context's bind, start, unbind and stop calls become the
 * demo RemoteService's lifecycle calls, which are read back from DemoWidget's log. Setup loads the
 * demo widget and then clears that log, so every entry a test sees comes from its own steps. Each
 * test first calls createRemoteHost so that binds to the host reach a live host service.
 */
package letv.plugin.framework.service.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.testing.DemoWidget;
import letv.plugin.framework.testing.FrameworkTestCase;
import letv.plugin.framework.testing.RecordingConnection;
import letv.plugin.framework.utils.ThreadUtils;

public class SeparateProcessServiceTest extends FrameworkTestCase {

    private static final String ID = DEMO_ID;

    private Widget widget;
    private WidgetContext context;
    private Intent remoteIntent;

    @Before
    public void loadDemoWidget() throws Exception {
        widget = initWithDemoWidget();
        load(widget, listen(widget));
        context = widget.getWidgetContext();
        remoteIntent = new Intent(context, DemoWidget.RemoteService.class);
        // Clears what loading recorded, so the expected lists start with this test's own calls.
        DemoWidget.reset();
    }

    /** Android's part: creates the separate-process host service and serves its binder to binds. */
    private HostServiceSeparateProcess createRemoteHost() {
        HostServiceSeparateProcess remoteHost = Robolectric.buildService(HostServiceSeparateProcess.class).create().get();
        Intent hostIntent = new Intent(app, HostServiceSeparateProcess.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(hostIntent,
                hostIntent.getComponent(), remoteHost.onBind(hostIntent));
        return remoteHost;
    }

    /**
     * Returns the newest count entries from a copy, so later recording cannot change them. For
     * example, [a, b, c, d] with count 2 gives [c, d]. Fewer entries than count throws
     * IndexOutOfBoundsException.
     */
    private static List<String> lastCalls(int count) {
        List<String> calls = DemoWidget.calls();
        return calls.subList(calls.size() - count, calls.size());
    }

    @Test
    public void bindAndStartRunRemoteWidgetService() {
        createRemoteHost();
        RecordingConnection connection = new RecordingConnection();

        assertTrue(context.bindService(remoteIntent, connection, Context.BIND_AUTO_CREATE));
        // The bind completes on the main looper, so the looper runs until the connection holds a
        // binder before the start is sent.
        idleUntil(() -> connection.binder != null);
        context.startService(remoteIntent);
        idleUntil(() -> DemoWidget.calls().contains("remote.onStartCommand"));

        // The connection is told the widget's own component, with the widget id as package, not
        // the host service that serves it.
        assertEquals(new ComponentName(ID, DemoWidget.RemoteService.class.getName()), connection.name);
        assertEquals(HostServiceSeparateProcess.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The widget application is created before the service, and onBind precedes onStartCommand
        // because the bind came first.
        assertEquals(Arrays.asList("app.onCreate " + ID, "remote.onCreate " + ID, "remote.onBind",
                "remote.onStartCommand"), DemoWidget.calls());
    }

    @Test
    public void unbindStopAndExitReachRemoteSide() {
        createRemoteHost();
        RecordingConnection connection = new RecordingConnection();
        context.bindService(remoteIntent, connection, Context.BIND_AUTO_CREATE);
        idleUntil(() -> connection.binder != null);

        context.unbindService(connection);
        idleUntil(() -> DemoWidget.calls().contains("remote.onDestroy"));
        assertEquals(Arrays.asList("remote.onUnbind", "remote.onDestroy"), lastCalls(2));

        DemoWidget.reset();
        context.startService(remoteIntent);
        idleUntil(() -> DemoWidget.calls().contains("remote.onStartCommand"));
        context.stopService(remoteIntent);
        idleUntil(() -> DemoWidget.calls().contains("remote.onDestroy"));
        assertEquals(Arrays.asList("remote.onStartCommand", "remote.onDestroy"), lastCalls(2));

        // exit() unbinds the host connection once and stops the host service, as the Robolectric
        // shadow records.
        WidgetManager.exit();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(HostServiceSeparateProcess.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void commandsBeforeInitWaitAndRunInOrder() throws Exception {
        WidgetManager.exit();
        // A task holds the framework's single worker thread until released, so work queued behind
        // it cannot start.
        CountDownLatch release = new CountDownLatch(1);
        ThreadUtils.startRunInSingleThread(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            // A new process: the service's onCreate starts the framework, whose worker is held.
            Messenger remote = new Messenger(createRemoteHost().onBind(null));
            Bundle extras = new Bundle();
            extras.putString("plugin_widget_id", ID);
            extras.putString("plugin_component_class_name", DemoWidget.RemoteService.class.getName());
            extras.putString("plugin_widget_path", widget.getLocation());
            // Message 1 starts and message 2 stops the service named by the widget id, class name
            // and apk path in the extras. Each message gets its own Bundle copy.
            Message start = Message.obtain(null, 1);
            start.setData(new Bundle(extras));
            Message stop = Message.obtain(null, 2);
            stop.setData(new Bundle(extras));
            remote.send(start);
            remote.send(stop);
            // When the condition is already true, idleUntil runs the main looper exactly once,
            // which hands both messages to the host.
            idleUntil(() -> true);
            // The framework is still initializing and no widget code has run, so both commands are
            // waiting.
            assertEquals(WidgetManager.WidgetManagerState.INITIALIZING, WidgetManager.getCurrentState());
            assertTrue(DemoWidget.calls().isEmpty());
        } finally {
            // The release sits in finally, so the worker is freed even when an assertion above
            // fails.
            release.countDown();
        }

        idleUntil(() -> DemoWidget.calls().contains("remote.onDestroy"));
        // Once released, the commands run in the order they were sent. There is no onBind because
        // nothing was bound.
        assertEquals(Arrays.asList("app.onCreate " + ID, "remote.onCreate " + ID, "remote.onStartCommand",
                "remote.onDestroy"), DemoWidget.calls());
    }
}
