/*
 * Keeps the plugin services that run inside one Android service, grouped by widget id, and manages
 * their lifetime. Subclasses supply createPluginService and call getRunningServiceOrCreate to
 * start or bind a plugin service, then getServiceFromRunningList or removeServiceFromRunningList
 * to unbind or stop it. Every lookup reads the widget id and class name from the intent's extras
 * and matches the class name against each plugin service's own. System memory callbacks are
 * forwarded to every recorded plugin service. Destroying the host stops all of them and empties
 * the registry.
 */
package letv.plugin.framework.service.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import letv.plugin.framework.log.Logger;
import letv.plugin.framework.service.plugin.AbsPluginService;

abstract class AbsHostService extends Service {
    private State mHostServiceState = State.INVALIDE;
    private final Logger mLogger = new Logger("AbsHostService");
    /**
     * Registry keyed by widget id, with one list of plugin services per widget. When services are
     * added through getRunningServiceOrCreate, a list holds at most one service per class name,
     * because an existing one is reused.
     */
    private final Map<String, List<AbsPluginService>> runningPluginServices = new HashMap<String, List<AbsPluginService>>();

    public static enum State {
        INVALIDE, CREATED, STARTED, BINDED, UNBINDED, REBINDED, DESTROYED
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.mHostServiceState = State.CREATED;
        mLogger.i("onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        mLogger.i("onBind");
        return null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the low-memory signal to every non-null plugin service in every widget's list.
        for (List<AbsPluginService> pluginServices : runningPluginServices.values()) {
            if (null == pluginServices) {
                return;
            }

            for (AbsPluginService service : pluginServices) {
                if (service != null) {
                    service.lowServiceMemory();
                }
            }
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The named levels fall through to default, so every trim level is forwarded unchanged to
        // each plugin service.
        switch (level) {

            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_MODERATE:
            default:
                for (List<AbsPluginService> pluginServices : runningPluginServices.values()) {
                    if (null == pluginServices) {
                        return;
                    }
                    for (AbsPluginService service : pluginServices) {
                        if (service != null) {
                            service.trimServiceMemory(level);
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.mHostServiceState = State.STARTED;
        mLogger.i("onStartCommand");
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * This and the next two getters read plain string extras, return null for a null intent, and
     * return null when the extra is absent.
     */
    protected final String getWidgetServiceClassName(Intent intent) {
        if (intent != null) {
            return intent.getStringExtra("plugin_component_class_name");
        }
        return null;
    }

    protected final String getWidgetId(Intent intent) {
        if (intent != null) {
            return intent.getStringExtra("plugin_widget_id");
        }
        return null;
    }

    final String getWidgetPath(Intent intent) {
        if (intent != null) {
            return intent.getStringExtra("plugin_widget_path");
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mLogger.i("onUnbind");

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        mLogger.i("onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLogger.i("onDestroy");
        this.mHostServiceState = State.DESTROYED;
        stopAllPluginService();
    }

    protected abstract AbsPluginService createPluginService(Intent intent);

    /**
     * The lookup must run first: on a miss with valid extras it creates and stores the empty list
     * for this widget id, which the add below relies on. If the class name is empty or the widget
     * id is null, no list is made and the new service is not recorded.
     */
    final AbsPluginService getRunningServiceOrCreate(Intent intent) {
        AbsPluginService pluginService = getServiceFromRunningList(intent);
        if (pluginService == null) {
            pluginService = createPluginService(intent);
            String widgetId = getWidgetId(intent);
            List<AbsPluginService> serviceStack = runningPluginServices.get(widgetId);
            if (serviceStack != null) {
                serviceStack.add(pluginService);
            }
        }
        return pluginService;
    }

    /**
     * Matches on both keys: the widget id selects the list and the class name selects the service
     * in it, so a null intent or missing extras give null. Example: the first call for widget "w1"
     * and class "A" stores an empty list and returns null, the caller adds a new service, and a
     * second call with the same extras finds that service.
     */
    protected final AbsPluginService getServiceFromRunningList(Intent intent) {
        String serviceClassName = getWidgetServiceClassName(intent);
        String widgetId = getWidgetId(intent);
        if (TextUtils.isEmpty(serviceClassName) || widgetId == null) {
            return null;
        }
        List<AbsPluginService> serviceStack = runningPluginServices.get(widgetId);
        // On a miss this lookup also creates the widget's list. getRunningServiceOrCreate depends
        // on that side effect to have somewhere to add the new service.
        if (serviceStack == null) {
            serviceStack = new ArrayList<AbsPluginService>();
            runningPluginServices.put(widgetId, serviceStack);
            return null;
        }

        for (AbsPluginService pluginService : serviceStack) {
            if (pluginService != null && serviceClassName.equals(pluginService.getWidgetServiceClassName())) {
                return pluginService;
            }

        }
        return null;
    }

    /**
     * Removes and returns only the first service whose class name matches. The widget's list stays
     * in the map even when it becomes empty.
     */
    protected final AbsPluginService removeServiceFromRunningList(Intent intent) {
        String serviceClassName = getWidgetServiceClassName(intent);
        String widgetId = getWidgetId(intent);
        if (TextUtils.isEmpty(serviceClassName) || widgetId == null) {
            return null;
        }
        List<AbsPluginService> serviceStack = runningPluginServices.get(widgetId);
        if (serviceStack == null) {
            return null;
        } else {
            for (int i = 0; i < serviceStack.size(); i++) {
                AbsPluginService pluginService = serviceStack.get(i);
                if (pluginService != null && serviceClassName.equals(pluginService.getWidgetServiceClassName())) {
                    // Removing by index inside the loop is only safe here because the method
                    // returns straight away.
                    return serviceStack.remove(i);
                }
            }
            return null;
        }
    }

    /**
     * Stops each plugin service, then clears each list and finally the map, so nothing stays
     * registered after the host is destroyed.
     */
    private void stopAllPluginService() {
        for (List<AbsPluginService> pluginServices : runningPluginServices.values()) {
            for (AbsPluginService service : pluginServices) {
                if (service != null) {
                    service.stopPluginService();
                }
            }
            pluginServices.clear();
        }
        runningPluginServices.clear();
    }
}
