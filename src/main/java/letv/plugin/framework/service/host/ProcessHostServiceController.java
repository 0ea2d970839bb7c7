/*
 * Forwards plugin service start, stop, bind and unbind requests to a host service running in a
 * separate process, as Message objects sent through a Messenger obtained by binding to that
 * service. Until that Messenger exists, each command is queued in pendingSendList. The first
 * onServiceConnected sends a register message carrying localMessenger as replyTo, then drains the
 * queue. Replies arrive in ResultHandler, which hands the returned binder to
 * ServiceConnectionManager so the plugin's own ServiceConnection is called.
 * destroyProcessHostService unbinds and stops the host service and drops queued commands and
 * recorded connections.
 */
package letv.plugin.framework.service.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.service.ServiceConnectionManager;

/**
 * Every command method checks remoteMessenger for null to choose between sending now and queueing.
 * isBound is written by startProcessHostService, by both connection callbacks and by
 * destroyProcessHostService, which reads it.
 */
class ProcessHostServiceController implements IController{

	private final Logger mLogger = new Logger("HostServiceSeparateProcessController");
	/**
	 * Service绑定时Activity回传数据的键值，通过该键值取出ServiceConnection的hashCode
	 */
	private static final String SERVICE_CONNECTION_CODE = "connection_code_key";
	/** 与远端Service通信的信使 ***/
	private Messenger remoteMessenger = null;
	/** 在ServiceConnection.onServiceConnected中必须将当前连接服务的消息发送给HostService **/
	private final Messenger localMessenger;
	/** HostService和ServiceConnection绑定记录的管理器  **/
	private final ServiceConnectionManager connectionManager;
	/**
	 * pendingSendList是待发送的请求列表，需要等到绑定远端service成功时才能发出，
	 * 所以当出现特殊情况，即首次绑定服务中途远端service出现异常导致连接断开时，
	 * 需要将尚未发送的指令利用pendingSendList缓存起来
	 */
	private final ConcurrentLinkedQueue<Message> pendingSendList = new ConcurrentLinkedQueue<Message>();
	/** ServiceConnection是否已绑定 **/
	private volatile boolean isBound;

	ProcessHostServiceController() {
		// The no-argument Handler constructor ties ResultHandler to the Looper of the thread that
		// builds this controller, so replies are handled on that thread.
		localMessenger = new Messenger(new ResultHandler());
		connectionManager = new ServiceConnectionManager();
	}

	/**
	 * 负责处理从插件应用程序发回的回执信息
	 */
	private class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			Intent intent = new Intent();
			intent.putExtras(bundle);
			// bindPluginService put this code into the command's extras, and the reply bundle
			// carries it back so the manager can find the matching recorded ServiceConnection; the
			// whole bundle is also copied into the Intent passed along.
			String connectionCode = bundle.getString(SERVICE_CONNECTION_CODE);
			IBinder iBinder = msg.getData().getIBinder("msgKeyIBinder");
			connectionManager.invokeServiceConnected(connectionCode, intent, iBinder);
		}
	}

	/**
	 * 该接口只是对宿主应用程序绑定成功HostServiceSeparateProcess
	 * 进行一些初始化(创建Messenger,发送注册命令等),
	 * 并不会监听插件服务的绑定情况
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mLogger.d("on service connected");
			// isBound is also set when the bind is asked for, so an exit before this callback still
			// unbinds and stops the host service.
			remoteMessenger = new Messenger(service);

			isBound = true;

			// 注册命令
			Message registerMsg = Message.obtain(null, 100);
			registerMsg.replyTo = localMessenger;
			try {
				remoteMessenger.send(registerMsg);
			}
			catch (RemoteException e) {
				mLogger.e("\u5411\u8fdc\u7aefService\u53d1\u9001\u6ce8\u518c\u547d\u4ee4\u65f6\u9519\u8bef\uff01");
				e.printStackTrace();
			}

			// The queue is FIFO, so a start and then a bind queued before connecting are sent in
			// that order; poll removes each message first, so one whose send throws is logged and
			// lost.
			while (!pendingSendList.isEmpty()) {
				Message msg = pendingSendList.poll();
				try {
					remoteMessenger.send(msg);
				}
				catch (RemoteException e) {
					mLogger.e("\u5411\u8fdc\u7aefService\u53d1\u9001\u666e\u901a\u547d\u4ee4\u65f6\u9519\u8bef\uff01");
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// With the messenger cleared, later commands are queued again; only start and bind
			// also call startProcessHostService to bind anew.
			remoteMessenger = null;
			isBound = false;
			mLogger.d("onServiceDisconnected");
		}
	};

	/**
	 * 向远端service发送启动命令
	 */
	@Override
	public ComponentName startPluginService(Intent pluginIntent) {
		Bundle pluginExtras = pluginIntent.getExtras();
		mLogger.i("(start pluginService) extras:" + pluginExtras);
		// The command carries the plugin intent's extras as its data bundle.
		Message msg = Message.obtain(null, 1, 0, 0);
		msg.setData(pluginExtras);
		// On this path the returned value is the ComponentName from startService for
		// HostServiceSeparateProcess, not the plugin component built below.
		if (remoteMessenger == null) {
			pendingSendList.offer(msg); //因为此时已经发出绑定命令startProcessHostService但尚未获得回调，所以将后续的发送的消息加入队列
			return startProcessHostService();
		}
		else {
			try {
				remoteMessenger.send(msg);
			}
			catch (RemoteException e) {
				mLogger.e("\u5411\u8fdc\u7aefService\u53d1\u9001START_SERVICE\u547d\u4ee4\u65f6\u9519\u8bef\uff01");
				e.printStackTrace();
			}
		}

		// When the command is sent directly, the result is rebuilt from the widget's package name
		// and the class name in the extras.
		String className = pluginExtras.getString("plugin_component_class_name");
		String widgetId = pluginExtras.getString("plugin_widget_id");
		Widget widget = WidgetManager.getWidget(widgetId);
		String pluginPackageName = widget.getPackageInfo().packageName;
		return new ComponentName(pluginPackageName, className);
	}

	/**
	 * 向远端service发送停止命令
	 */
	@Override
	public boolean stopPluginService(Intent pluginIntent) {
		Bundle pluginExtras = pluginIntent.getExtras();
		mLogger.i("(stop pluginService) extras:" + pluginExtras);
		Message msg = Message.obtain(null, 2, 0, 0);
		msg.setData(pluginExtras);
		// Only queued here; no bind is started, so the message waits for a later start or bind to
		// connect. The method returns false only when a direct send throws.
		if (remoteMessenger == null) {
			pendingSendList.offer(msg);//因为此时已经发出绑定命令startProcessHostService但尚未获得回调，所以将后续的发送的消息加入队列
		}
		else {
			try {
				remoteMessenger.send(msg);
			}
			catch (RemoteException e) {
				mLogger.e("\u5411\u8fdc\u7aefService\u53d1\u9001STOP_SERVICE\u547d\u4ee4\u65f6\u9519\u8bef\uff01");
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * 记录当前进行绑定的Service在宿主应用程序的HostService中也绑定一个连接
	 */
	@Override
	public boolean bindPluginService(Intent pluginIntent, ServiceConnection conn, int flags) {
		// The connection is recorded before the command is sent, so the reply handled by
		// ResultHandler can be matched to it.
		connectionManager.recordConnection(pluginIntent, conn);
		Bundle pluginExtras = pluginIntent.getExtras();
		mLogger.i("(bind pluginService) extras:" + pluginExtras);
		Message msg = Message.obtain(null, 3, 0, 0);

		// ServiceConnection和一个Intent绑定，用于服务连接成功时回调
		pluginExtras.putString(SERVICE_CONNECTION_CODE, connectionManager.obtainServiceConnectionCode(conn));
		msg.setData(pluginExtras);

		if (remoteMessenger == null) {
			pendingSendList.offer(msg); //因为此时已经发出绑定命令startProcessHostService但尚未获得回调，所以将后续的发送的消息加入队列
			// Its returned component is ignored; true is returned whether the command was sent or
			// only queued.
			startProcessHostService();
		}
		else {
			try {
				remoteMessenger.send(msg);
			}
			catch (RemoteException e) {
				mLogger.e("\u5411\u8fdc\u7aefService\u53d1\u9001BIND_SERVICE\u547d\u4ee4\u65f6\u9519\u8bef\uff01");
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * 解除插件service与给定ServiceConnection的绑定
	 */
	@Override
	public boolean unbindPluginService(ServiceConnection conn) {
		// 取出该ServiceConnection绑定的所有Service
		List<Intent> intents = connectionManager.unrecordConnection(conn);

		// A connection with no recorded intents gives false and sends nothing; otherwise each
		// recorded intent gets its own command, and true is returned even if some sends fail.
		if ((intents != null) && !intents.isEmpty()) {
			mLogger.i("(unbind AllPluginService)");
			// 对于每个存在的Service，向远端Service发出解绑指令
			for (Intent itemIntent : intents) {
				Message msg = Message.obtain(null, 4, 0, 0);
				msg.setData(itemIntent.getExtras());
				if (remoteMessenger == null) {
					pendingSendList.offer(msg); //因为此时已经发出绑定命令startProcessHostService但尚未获得回调，所以将后续的发送的消息加入队列
				}
				else {
					try {
						remoteMessenger.send(msg);
					}
					catch (RemoteException e) {
						mLogger.e("\u5411\u8fdc\u7aefService\u53d1\u9001UNBIND_SERVICE\u547d\u4ee4\u65f6\u9519\u8bef\uff01");
						e.printStackTrace();
					}
				}
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * 当退出应用程序时，销毁这些Service
	 */
	public void destroyProcessHostService(){
		Context hostContext = WidgetManager.getHostAppContext();
		// Without this guard, unbindService would throw IllegalArgumentException for a connection
		// that was never bound.
		if (isBound) {
			mLogger.d("unbindService============");
			hostContext.unbindService(serviceConnection);
			Intent processServiceIntent = new Intent(hostContext,HostServiceSeparateProcess.class);
			hostContext.stopService(processServiceIntent);
			isBound = false;
		}
		// 先清空之前的service任务
		pendingSendList.clear();
		// Queue and connection records are cleared even when nothing was bound.
		connectionManager.clearConnection();
	}

	/**
	 * 开启隔离进程的HostService，这个过程需要进行ServiceConnection的绑定
	 */
	private ComponentName startProcessHostService() {
		mLogger.d("startProcessHostService>>>>>>> task>> " + pendingSendList.size());
		Context hostContext = WidgetManager.getHostAppContext();
		Intent intent = new Intent(hostContext, HostServiceSeparateProcess.class);
		ComponentName componentName = hostContext.startService(intent);
		// startService runs before bindService, so the host service stays started apart from the
		// binding, which is why destroyProcessHostService also calls stopService; isBound is false
		// if bindService returns false.
		isBound = hostContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		return componentName;
	}
}
