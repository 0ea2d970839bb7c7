/*
 * Hosts plugin services in a separate process and takes commands from a client process over a
 * Messenger. A client first registers its reply messenger, then sends start, stop, bind or unbind
 * messages whose data bundles are rebuilt into intents. While WidgetManager in this process is not
 * yet initialized, those commands are queued. The framework event listener posts them to the main
 * thread once initialization succeeds. Bind results are sent back to the registered client with
 * the plugin's binder added to the original extras.
 */
package letv.plugin.framework.service.host;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.event.FrameworkEvent;
import letv.plugin.framework.listener.FrameworkEventListener;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.service.plugin.AbsPluginService;
import letv.plugin.framework.service.plugin.PluginServiceSeparateProcess;

public class HostServiceSeparateProcess extends AbsHostService {
    private final Logger mLogger = new Logger("HostServiceSeparateProcess");
    /**
     * Created when the service object is built, so it posts to the thread that constructs the
     * service, which for Android services is the main thread.
     */
    private final Handler mainThreadHandler = new Handler();
    private final ConcurrentLinkedQueue<Runnable> invokeTaskQueue = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Incoming commands are handled by CommandHandler on the same looper, and onBind returns this
     * messenger's binder.
     */
    private final Messenger serviceMessenger = new Messenger(new CommandHandler());
    private Messenger clientMessenger;

    private class InvokeTask implements Runnable {
        private final Intent intent;
        private final int command;

        public InvokeTask(Intent intent, int command) {
            this.intent = intent;
            this.command = command;
        }

        @Override
        public void run() {
            switch (command) {
                case 1:
                    startPluginProcessService(intent);
                    break;
                case 2:
                    stopPluginProcessService(intent);
                    break;
                case 3:
                    bindPluginProcessService(intent);
                    break;
                case 4:
                    unbindPluginProcessService(intent);
                    break;
            }
        }
    }

    private class CommandHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    handleStartService(msg.getData());
                    break;
                case 2:
                    handleStopService(msg.getData());
                    break;
                case 3:
                    handleBindService(msg.getData());
                    break;
                case 4:
                    handleUnBindService(msg.getData());
                    break;
                // 客户端注册
                case 100:
                    // Every later bind reply goes to the messenger kept here. A new registration
                    // replaces the previous client.
                    mLogger.d("register client");
                    clientMessenger = msg.replyTo;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private final FrameworkEventListener pluginFrameworkEventListener = new FrameworkEventListener() {
        @Override
        public void onFrameworkEvent(FrameworkEvent event) {
            // On event type 2 the queued commands are posted in FIFO order to the main thread, so
            // they run after this callback returns. Other event types leave the queue untouched.
            if (event.getEventType() == 2) {
                mLogger.d("为Service初始化成功");
                while (!invokeTaskQueue.isEmpty()) {
                    Runnable task = invokeTaskQueue.poll();
                    mainThreadHandler.post(task);
                }
            } else if (event.getEventType() == 8 || event.getEventType() == 4) {
                mLogger.d("为Service初始化失败");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mLogger.d("Host Process Service onCreate>>>> " + Thread.currentThread().getName());
        WidgetManager.addFrameworkEventListener(pluginFrameworkEventListener);
        // The listener is added before reinitialising WidgetManager, so an event sent during or
        // after that reinit is received.
        WidgetManager.reinitForNewProcess(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLogger.i("HostServiceSeparateProcess onStartCommand, intent:" + intent + " flags:" + flags + " startId:" + startId);
        super.onStartCommand(intent, flags, startId);
        // STICKY asks the system to recreate this service after its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WidgetManager.removeFrameworkEventListener(pluginFrameworkEventListener);
        // Commands still queued when the service is destroyed are discarded.
        invokeTaskQueue.clear();
    }

    @Override
    public AbsPluginService createPluginService(Intent intent) {
        String serviceClassName = getWidgetServiceClassName(intent);
        String widgetId = getWidgetId(intent);
        String widgetLocation = getWidgetPath(intent);
        return new PluginServiceSeparateProcess(serviceClassName, widgetId, widgetLocation, this);
    }

    private void handleStartService(Bundle data) {
        mLogger.i("[start plugin process_service]==========extras: " + data);
        // The rebuilt intent carries only the message extras, which include the widget id, class
        // name and path keys that the AbsHostService getters read. The same pattern repeats in the
        // three handlers below.
        Intent intent = new Intent();
        intent.putExtras(data);
        // Any state other than INITIALIZED defers the command, including a failed initialisation.
        // The queue is drained only by the success event.
        if (WidgetManager.getCurrentState() != WidgetManager.WidgetManagerState.INITIALIZED) {
            invokeTaskQueue.offer(new InvokeTask(intent, 1));
        } else {
            startPluginProcessService(intent);
        }
    }

    private void handleStopService(Bundle extras) {
        mLogger.i("[stop plugin process_service]==========extras: " + extras);
        Intent intent = new Intent();
        intent.putExtras(extras);
        if (WidgetManager.getCurrentState() != WidgetManager.WidgetManagerState.INITIALIZED) {
            invokeTaskQueue.offer(new InvokeTask(intent, 2));
        } else {
            stopPluginProcessService(intent);
        }
    }

    private void handleBindService(Bundle extras) {
        mLogger.i("[bind plugin process_service]==========extras: " + extras);
        Intent intent = new Intent();
        intent.putExtras(extras);
        if (WidgetManager.getCurrentState() != WidgetManager.WidgetManagerState.INITIALIZED) {
            invokeTaskQueue.offer(new InvokeTask(intent, 3));
        } else {
            bindPluginProcessService(intent);
        }
    }

    private void handleUnBindService(Bundle extras) {
        mLogger.i("[unbind plugin process_service]==========extras: " + extras);
        Intent intent = new Intent();
        intent.putExtras(extras);
        if (WidgetManager.getCurrentState() != WidgetManager.WidgetManagerState.INITIALIZED) {
            invokeTaskQueue.offer(new InvokeTask(intent, 4));
        } else {
            unbindPluginProcessService(intent);
        }
    }

    private void startPluginProcessService(Intent intent) {
        if (intent == null) {
            return;
        }
        AbsPluginService pluginService = getRunningServiceOrCreate(intent);
        // As in the in-process host, the start id is a random value from 0 to 19.
        pluginService.startPluginService(intent, 0, new Random().nextInt(20));
    }

    private boolean bindPluginProcessService(Intent intent) {
        if (intent == null) {
            return false;
        }
        AbsPluginService pluginService = getRunningServiceOrCreate(intent);
        IBinder iBinder = pluginService.bindPluginService(intent);

        Message msg = new Message();
        // The reply copies the request's extras so the client can match it to its request, and
        // adds the binder under the key msgKeyIBinder.
        Bundle b = new Bundle(intent.getExtras());
        b.putIBinder("msgKeyIBinder", iBinder);
        msg.setData(b);
        try {
            clientMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return true;
    }

    private boolean unbindPluginProcessService(Intent intent) {
        if (intent == null) {
            return false;
        }
        AbsPluginService pluginService = getServiceFromRunningList(intent);
        if (pluginService == null) {
            return false;
        }
        boolean result = pluginService.unbindPluginService(intent);
        // The registry entry is kept until the plugin service reports its last unbind.
        if (pluginService.isLastUnbind()) {
            mLogger.d(">>>>>>>>> is last unbind!!!!!!!!!!");
            removeServiceFromRunningList(intent);
        }
        return result;
    }

    private boolean stopPluginProcessService(Intent intent) {

        if (intent == null) {
            return false;
        }
        // Removes the entry before stopping, and returns false when no matching service was
        // registered.
        AbsPluginService pluginService = removeServiceFromRunningList(intent);
        return pluginService != null && pluginService.stopPluginService();
    }
}
