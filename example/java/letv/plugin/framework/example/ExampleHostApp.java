package letv.plugin.framework.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.service.host.HostService;
import letv.plugin.framework.testing.FrameworkTestCase;

/**
 * A host app using the framework, on Robolectric as its Android: it installs the example widget
 * from the prebuilt folder, launches it once the framework is ready, and prints what happened.
 * Run it with: mvn -B test -Dtest=ExampleHostApp
 */
public class ExampleHostApp extends FrameworkTestCase {

    private static final String WIDGET_ID = "letv.widget.example";

    /**
     * Written by the widget listener and read by the idle condition, which may run on different
     * threads, so the list is synchronized.
     */
    private final List<Integer> widgetEvents = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void launchExampleWidget() throws Exception {
        // The widget apk ships in <system>/plugin/; aapt builds it here.
        prebuilt("example", WIDGET_ID, 1);

        Handler uiThread = new Handler(Looper.getMainLooper());
        // Added before init so the listener hears init's events. Type 2 is FrameworkEvent's
        // initialised; the launch is posted to the main looper, so it runs when that looper idles,
        // not inside the listener.
        WidgetManager.addFrameworkEventListener(event -> {
            System.out.println("framework event: " + event.getEventType());
            if (event.getEventType() == 2) {
                uiThread.post(this::launchWidget);
            }
        });
        WidgetManager.init(app);

        // 12 is started and 11 is start failed, so a failure also ends the wait.
        idleUntil(() -> widgetEvents.contains(12) || widgetEvents.contains(11));
        // Android's part: start the HostService that the widget's startService asked for.
        Robolectric.buildService(HostService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        System.out.println(widgetEvents.contains(12) ? "example widget launched" : "example widget failed to launch");
        assertTrue(widgetEvents.contains(12));
    }

    private void launchWidget() {
        Widget widget = WidgetManager.getWidget(WIDGET_ID);
        System.out.println("installed: " + widget.getName() + " " + widget.getVersionName());
        // Registered before the launch so the start result is heard.
        widget.addWidgetEventListener(event -> {
            System.out.println("widget event: " + event.getEventType() + " error " + event.getErrorCode());
            widgetEvents.add(event.getEventType());
        });
        Bundle extras = new Bundle();
        extras.putString("caller", "ExampleHostApp");
        WidgetManager.widgetAsyncLaunch(widget, extras);
    }
}
