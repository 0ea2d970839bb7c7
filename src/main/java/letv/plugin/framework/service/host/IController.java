package letv.plugin.framework.service.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Runs a widget's service calls in the process where the service is declared to run.
 */
interface IController {

    /**
     * Takes an intent carrying the plugin_widget_id and plugin_component_class_name extras, as
     * WidgetContext builds it.
     */
    ComponentName startPluginService(Intent pluginIntent);

    boolean stopPluginService(Intent pluginIntent);

    boolean bindPluginService(Intent pluginIntent, ServiceConnection conn, int flags);

    boolean unbindPluginService(ServiceConnection conn);
}
