/*
 * Example widget whose activator, on each start, logs its package and caller and asks its
 * WidgetContext to start TickService; the service itself only logs its lifecycle calls.
 */
package letv.plugin.framework.example;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import letv.plugin.framework.base.WidgetActivator;
import letv.plugin.framework.base.WidgetContext;

/**
 * The example widget's code; widgets/example/AndroidManifest.xml declares it.
 */
public final class ExampleWidget {

    private ExampleWidget() {
    }

    /** Started on each launch: starts the widget's service through its WidgetContext. */
    public static class Activator implements WidgetActivator {
        @Override
        public void start(WidgetContext context) {
            // Bundle.EMPTY has no "caller" key, so the log line below prints null for the caller.
            start(context, Bundle.EMPTY);
        }

        @Override
        public void start(WidgetContext context, Bundle extras) {
            System.out.println("widget activator: started in " + context.getPackageName()
                    + " by " + extras.getString("caller") + ", starting TickService");
            // WidgetContext.startService hands this intent to ServiceController only when the
            // component's package equals the widget id; otherwise the normal Android path runs.
            context.startService(new Intent(context, TickService.class));
        }
    }

    public static class TickService extends Service {
        @Override
        public void onCreate() {
            System.out.println("widget service: onCreate, running for " + getPackageName());
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            System.out.println("widget service: onStartCommand, start id " + startId);
            // The system does not recreate this service after its process is killed unless new
            // start requests are pending.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
