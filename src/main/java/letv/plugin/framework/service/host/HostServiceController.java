/*
 * Routes plugin service calls from the host app to HostService, and starts HostService when it is
 * not running yet. Until initHostService hands over the running instance, each call is stored as
 * an InvokeTask. initHostService then replays the stored tasks in arrival order. Bind and unbind
 * also keep intents per ServiceConnection in a ServiceConnectionManager, so unbinding a connection
 * can unbind every intent it was bound with.
 */
package letv.plugin.framework.service.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.LinkedList;
import java.util.List;

import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.service.ServiceConnectionManager;

class HostServiceController implements IController {
    private HostService hostService;
    private final ServiceConnectionManager connectionManager;
    /**
     * Calls made before the host service is ready are pushed at the head of this list and later
     * taken from the tail, which replays them oldest first.
     */
    private final LinkedList<Runnable> invokeTaskList = new LinkedList<Runnable>();
    private final Logger mLogger = new Logger("ServiceController");

    private class InvokeTask implements Runnable {
        private final Intent pluginIntent;
        private final int command;
        private ServiceConnection connection;
        private int bindFlags;

        public InvokeTask(Intent pluginIntent, int command) {
            this.pluginIntent = pluginIntent;
            this.command = command;
        }

        public InvokeTask(Intent pluginIntent, ServiceConnection connection, int flags, int command) {
            this.command = command;
            this.pluginIntent = pluginIntent;
            this.connection = connection;
            this.bindFlags = flags;
        }

        @Override
        public void run() {
            // Tasks run only after initHostService has set the service, and they throw if it is
            // still null.
            if (hostService == null) {
                throw new IllegalArgumentException("hostService不能为Null");
            }
            // Commands 1 to 4 are start, stop, bind and unbind. Any other value does nothing.
            switch (command) {
                case 1:
                    hostService.startPluginService(pluginIntent);
                    break;
                case 2:
                    hostService.stopPluginService(pluginIntent);
                    break;
                case 3:
                    onBindPluginService(pluginIntent, connection, bindFlags);
                    break;
                case 4:
                    onUnbindPluginService(pluginIntent);
                    break;
            }

        }
    }

    HostServiceController() {
        this.connectionManager = new ServiceConnectionManager();
    }

    public void initHostService(HostService service) {
        if (service == null) {
            throw new IllegalArgumentException("host service init error! service mustn't be null!");
        }
        this.hostService = service;
        mLogger.d("ini hostService finish !!!! >>>>>count::::>>" + invokeTaskList.size());
        // Example: a start queued before a bind gives the list [bind, start], so removeLast runs
        // the start first and then the bind.
        while (!invokeTaskList.isEmpty()) {
            Runnable task = invokeTaskList.removeLast();
            task.run();
        }
    }

    @Override
    public ComponentName startPluginService(Intent pluginIntent) {
        if (hostService == null) {
            invokeTaskList.addFirst(new InvokeTask(pluginIntent, 1));
            return startHostService();
        } else {
            return hostService.startPluginService(pluginIntent);
        }
    }

    @Override
    public boolean stopPluginService(Intent pluginIntent) {
        // Unlike start and bind, a queued stop does not launch the host service. It runs only once
        // something else starts it, and true is returned before anything has stopped.
        if (hostService == null) {
            invokeTaskList.addFirst(new InvokeTask(pluginIntent, 2));
            return true;
        } else {
            return hostService.stopPluginService(pluginIntent);
        }
    }

    @Override
    public boolean bindPluginService(Intent pluginIntent, ServiceConnection conn, int flags) {
        // Returns true at once. The connection is notified later, when the queued task runs
        // onBindPluginService.
        if (hostService == null) {
            invokeTaskList.addFirst(new InvokeTask(pluginIntent, conn, flags, 3));
            startHostService();
            return true;
        } else {
            return onBindPluginService(pluginIntent, conn, flags);
        }
    }

    @Override
    public boolean unbindPluginService(ServiceConnection conn) {
        // The connection's record is removed first, so a second unbind of the same connection
        // finds no intents and returns false.
        List<Intent> intents = connectionManager.unrecordConnection(conn);
        if (intents == null || intents.isEmpty()) {
            return false;
        }
        for (Intent itemIntent : intents) {
            if (hostService == null) {
                invokeTaskList.addFirst(new InvokeTask(itemIntent, 4));
            } else {
                onUnbindPluginService(itemIntent);
            }
        }
        return true;
    }

    /**
     * The connection is recorded before binding, so a later unbindPluginService can find the
     * intent. The binder is then delivered through the connection manager in the same call.
     */
    private boolean onBindPluginService(Intent pluginIntent, ServiceConnection conn, int flags) {
        connectionManager.recordConnection(pluginIntent, conn);
        IBinder binder = hostService.bindPluginService(pluginIntent);
        connectionManager.invokeServiceConnected(conn, pluginIntent, binder);
        return true;
    }

    private boolean onUnbindPluginService(Intent intent) {
        return hostService.unbindPluginService(intent);
    }

    private ComponentName startHostService() {
        Context hostContext = WidgetManager.getHostAppContext();
        Intent intent = new Intent(hostContext, HostService.class);
        return hostContext.startService(intent);
    }

    /**
     * Also drops queued tasks and recorded connections, even when the host service was never set.
     */
    public void destroyHostService() {
        Context hostContext = WidgetManager.getHostAppContext();
        if (hostService != null) {
            Intent serviceIntent = new Intent(hostContext, HostService.class);
            hostContext.stopService(serviceIntent);
            hostService = null;
        }
        invokeTaskList.clear();
        connectionManager.clearConnection();
    }
}
