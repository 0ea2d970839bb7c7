/*
 * Wraps the widget's nested app context but answers getClassLoader with the widget's own loader,
 * and diverts service calls aimed at the widget. An intent whose explicit component is in the
 * widget id's package is copied, tagged with the widget id, target class name and apk path, and
 * handed to the ServiceController singleton; every other intent takes the normal ContextWrapper
 * path.
 */
package letv.plugin.framework.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import letv.plugin.framework.service.host.ServiceController;

/**
 * The context a widget runs in: the widget apk's code and resources over its nested app context.
 * Services of the widget itself are run by the host's service through ServiceController.
 */
public class WidgetContext extends ContextWrapper {

    /**
     * Lookups made through this context's getClassLoader use this loader, not the base context's.
     */
    private final ClassLoader mClassLoader;
    private final Widget mWidget;

    public WidgetContext(Context nestedAppContext, ClassLoader classLoader, Widget widget) {
        super(nestedAppContext);
        this.mClassLoader = classLoader;
        this.mWidget = widget;
    }

    /**
     * @return the widget's own app context, whose LoadedApk is the widget apk's
     */
    public Context getNestedAppContext() {
        return getBaseContext();
    }

    @Override
    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    @Override
    public ComponentName startService(Intent service) {
        if (isWidgetComponent(service)) {
            return ServiceController.getInstance().startServiceForPlugin(makePluginIntent(service));
        }
        return super.startService(service);
    }

    @Override
    public boolean stopService(Intent service) {
        if (isWidgetComponent(service)) {
            return ServiceController.getInstance().stopServiceForPlugin(makePluginIntent(service));
        }
        return super.stopService(service);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (isWidgetComponent(service)) {
            return ServiceController.getInstance().bindServiceForPlugin(makePluginIntent(service), conn, flags);
        }
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Unbinding is matched by connection alone: ServiceController reports whether the
        // connection was a plugin binding, and only on false does the base context unbind it.
        if (!ServiceController.getInstance().unbindAllServiceForPlugin(conn)) {
            super.unbindService(conn);
        }
    }

    private boolean isWidgetComponent(Intent intent) {
        ComponentName component = intent.getComponent();
        // An implicit intent has no component, so it always goes to the base context.
        return component != null && mWidget.getWidgetId().equals(component.getPackageName());
    }

    private Intent makePluginIntent(Intent intent) {
        // Copying keeps the extras added below off the caller's intent.
        Intent pluginIntent = new Intent(intent);
        pluginIntent.putExtra("plugin_widget_id", mWidget.getWidgetId());
        pluginIntent.putExtra("plugin_component_class_name", intent.getComponent().getClassName());
        pluginIntent.putExtra("plugin_widget_path", mWidget.getLocation());
        return pluginIntent;
    }
}
