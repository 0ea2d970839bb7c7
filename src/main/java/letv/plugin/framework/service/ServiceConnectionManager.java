package letv.plugin.framework.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records which plugin service intents each ServiceConnection is bound to.
 */
public class ServiceConnectionManager {

    /**
     * Insertion order means lookup by code meets connections in the order they were first
     * recorded.
     */
    private final Map<ServiceConnection, List<Intent>> mConnections = new LinkedHashMap<ServiceConnection, List<Intent>>();

    public synchronized void recordConnection(Intent intent, ServiceConnection conn) {
        List<Intent> intents = mConnections.get(conn);
        if (intents == null) {
            intents = new ArrayList<Intent>();
            mConnections.put(conn, intents);
        }
        // The same intent recorded twice is kept twice.
        intents.add(intent);
    }

    /**
     * @return the intents recorded for the connection, now forgotten; null when there were none
     */
    public synchronized List<Intent> unrecordConnection(ServiceConnection conn) {
        // All of the connection's intents are dropped at once.
        return mConnections.remove(conn);
    }

    /**
     * @return the code that names the connection across processes: its hash code
     */
    public String obtainServiceConnectionCode(ServiceConnection conn) {
        // Two connections with the same hash code share a code; lookup by code then picks the one
        // recorded first.
        return String.valueOf(conn.hashCode());
    }

    /**
     * Tells the connection that its plugin service is connected.
     */
    public void invokeServiceConnected(ServiceConnection conn, Intent pluginIntent, IBinder binder) {
        // The name is rebuilt from the extras WidgetContext.makePluginIntent adds, so the
        // connection sees the widget's component.
        ComponentName name = new ComponentName(pluginIntent.getStringExtra("plugin_widget_id"),
                pluginIntent.getStringExtra("plugin_component_class_name"));
        conn.onServiceConnected(name, binder);
    }

    /**
     * Tells the recorded connection with the given code that its plugin service is connected.
     */
    public void invokeServiceConnected(String connectionCode, Intent pluginIntent, IBinder binder) {
        ServiceConnection found = null;
        // The match is found under the lock but the callback runs outside it, so
        // onServiceConnected may record or unrecord connections.
        synchronized (this) {
            for (ServiceConnection conn : mConnections.keySet()) {
                if (obtainServiceConnectionCode(conn).equals(connectionCode)) {
                    found = conn;
                    break;
                }
            }
        }
        // An unknown code, such as one already unrecorded, is ignored.
        if (found != null) {
            invokeServiceConnected(found, pluginIntent, binder);
        }
    }

    public synchronized void clearConnection() {
        mConnections.clear();
    }
}
