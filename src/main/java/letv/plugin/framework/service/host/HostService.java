/*
 * Runs plugin services in the host app's own process. On each start command it registers itself
 * with ServiceController, which then routes start, bind, unbind and stop requests to the public
 * methods here. Those methods call the registry in AbsHostService, and createPluginService builds
 * a PluginService from the widget id and class name extras.
 */
package letv.plugin.framework.service.host;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.Random;

import letv.plugin.framework.log.Logger;
import letv.plugin.framework.service.plugin.AbsPluginService;
import letv.plugin.framework.service.plugin.PluginService;

public class HostService extends AbsHostService {
    private final Logger mLogger = new Logger("HostService");

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        mLogger.i("HostService onStartCommand, intent:" + intent + " flags:" + flags + " startId:" + startId);
        // If registration with the controller fails, the service stops itself and queued plugin
        // calls are not run.
        if (!ServiceController.getInstance().initHostService(this)) {
            stopSelf();
        }
        // NOT_STICKY means the system does not restart this service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public ComponentName startPluginService(Intent intent) {
        mLogger.i("[start plugin service]==========intent: " + intent);
        AbsPluginService pluginService = getRunningServiceOrCreate(intent);
        // The start id passed to the plugin service is a random value from 0 to 19, not the
        // startId the system gave this service.
        pluginService.startPluginService(intent, 0, new Random().nextInt(20));
        return pluginService.getComponentName();
    }


    public IBinder bindPluginService(Intent pluginIntent) {
        mLogger.i("[bind plugin service]==========intent: " + pluginIntent);
        AbsPluginService pluginService = getRunningServiceOrCreate(pluginIntent);
        return pluginService.bindPluginService(pluginIntent);
    }

    public boolean unbindPluginService(Intent intent) {
        if (intent == null) {
            return false;
        }
        mLogger.i("[unbind plugin service]==========intent: " + intent);
        AbsPluginService pluginService = getServiceFromRunningList(intent);
        if (pluginService == null) {
            return false;
        }
        boolean result = pluginService.unbindPluginService(intent);
        // The entry stays registered until the plugin service reports its last unbind, so another
        // client bound to it still finds it later.
        if (pluginService.isLastUnbind()) {
            removeServiceFromRunningList(intent);
        }
        return result;
    }

    public boolean stopPluginService(Intent intent) {
        if (intent == null) {
            return false;
        }
        mLogger.i("[stop plugin service]==========intent: " + intent);
        // Removing from the registry comes first. The plugin service is then stopped only if it
        // was found, and a miss returns false.
        AbsPluginService pluginService = removeServiceFromRunningList(intent);
        return pluginService != null && pluginService.stopPluginService();
    }

    @Override
    public AbsPluginService createPluginService(Intent intent) {
        String widgetServiceClassName = getWidgetServiceClassName(intent);
        String widgetId = getWidgetId(intent);
        return new PluginService(widgetServiceClassName, widgetId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}
