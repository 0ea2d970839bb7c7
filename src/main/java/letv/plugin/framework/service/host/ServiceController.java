/*
 * Routes plugin service requests to one of two lazily created controllers, chosen by the process
 * the plugin's manifest declares for the target service. Start, bind and stop look up the
 * controller from the intent's widget id and class name extras. Unbind is sent to every controller
 * that exists, since a connection may be recorded in either. destroyServiceController tears down
 * both controllers and drops the singleton.
 */
package letv.plugin.framework.service.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.log.Logger;

/**
 * 插件服务启动调度类，根据插件服务所在进程的不同
 * 产生不同的对插件服务操作的代理类
 */
public final class ServiceController {

	private static ServiceController mInstance;

	private final Logger mLogger = new Logger("ServiceController");

	/**
	 * 插件服务与宿主应用程序同进程的代理类
	 */
	private HostServiceController hostServiceController;
	/**
	 * 插件服务与宿主应用程序的HostService同进程
	 * 与宿主应用程序不同进程的代理类
	 */
	private ProcessHostServiceController processHostServiceController;
	private ControllerFactory controllerFactory;

	private ServiceController() {
		controllerFactory = new ControllerFactory();
	}

	/**
	 * Builds the instance on first call and again after destroyServiceController has cleared
	 * mInstance.
	 */
	public static ServiceController getInstance() {
		if (mInstance == null)
			mInstance = new ServiceController();
		return mInstance;
	}

	/**
	 * 根据不同的进程条件产生相应的代理对象
	 */
	private class ControllerFactory {
		/**
		 * Each kind of controller is created once and then reused, so all requests of that kind
		 * share its queue and connection records.
		 */
		public IController getController(Intent intent) {
			if (isSeparateProcessService(intent)) {
				if (processHostServiceController == null) {
					processHostServiceController = new ProcessHostServiceController();
				}
				return processHostServiceController;
			}
			if (hostServiceController == null) {
				hostServiceController = new HostServiceController();
			}
			return hostServiceController;
		}

		/**
		 * 获取插件的Widget唯一组件号
		 */
		private String getWidgetId(Intent intent) {
			return intent.getStringExtra("plugin_widget_id");
		}

		/**
		 * 获取插件的Service开启类名
		 */
		private String getClassName(Intent intent) {
			return intent.getStringExtra("plugin_component_class_name");
		}

		/**
		 * 检测Service需要运行的进程是否与宿主应用程序相同
		 */
		private boolean isSeparateProcessService(Intent intent) {
			String widgetId = getWidgetId(intent);
			String componentName = getClassName(intent);
			Widget widget = WidgetManager.getWidget(widgetId);
			// An unknown widget id throws here, so start, bind and stop all fail for it before any
			// controller is touched.
			if(widget == null){
				throw new IllegalStateException("\u65e0\u6cd5\u627e\u5230Widget\uff0cid\uff1a"+widgetId);
			}
			PackageInfo packageInfo = widget.getPackageInfo();
			// For example, an application process "com.a" with the service declared in "com.a:svc"
			// routes to the separate-process controller; a null, empty or equal name routes
			// in-process.
			String processName = getServiceProcessName(packageInfo, componentName);
			//如果该服务声明有独立进程，则返回True，否则返回False
			return !TextUtils.isEmpty(processName) && !processName.equals(packageInfo.applicationInfo.processName);
		}

		/**
		 * 获取插件声明的Service所在进程的名称
		 * 
		 * @param packageInfo
		 *            插件的安装信息
		 * @param componentName
		 *            插件的Service类名
		 * @return 插件Service的声明所在的进程名称，如果未声明进程，则返回null
		 */
		private String getServiceProcessName(PackageInfo packageInfo, String componentName) {
			// Without package info or declared services the name is null, which routes the service
			// in-process.
			if (packageInfo == null || packageInfo.services == null) {
				return null;
			}
			for (int i = 0; i < packageInfo.services.length; i++) {
				ServiceInfo serviceInfo = packageInfo.services[i];
				// Matches on exact class name equality, and the first matching entry wins.
				if (componentName.equals(serviceInfo.name)) {
					return serviceInfo.processName;
				}
			}
			return null;
		}
	}

	/**
	 * 初始化HostService
	 */
	public boolean initHostService(HostService service) {
		// hostServiceController exists only after an in-process start or bind, so HostService must
		// be started through that path first.
		if (hostServiceController == null) {
			mLogger.e("hostServiceController\u4e3a\u7a7a\uff0c\u8bf4\u660eHostService\u4e0d\u662f\u901a\u8fc7WidgetContext\u542f\u52a8\u7684");
			return false;
		}
		hostServiceController.initHostService(service);
		return true;
	}

	/**
	 * 启动插件中的Service
	 */
	public ComponentName startServiceForPlugin(Intent pluginIntent) {
		IController controller = controllerFactory.getController(pluginIntent);
		return controller.startPluginService(pluginIntent);
	}

	/**
	 * 绑定插件中的Service
	 */
	public boolean bindServiceForPlugin(Intent pluginIntent, ServiceConnection conn, int flags) {
		IController controller = controllerFactory.getController(pluginIntent);
		return controller.bindPluginService(pluginIntent, conn, flags);
	}

	/**
	 * 停止插件中的Service
	 */
	public boolean stopServiceForPlugin(Intent pluginIntent) {
		IController controller = controllerFactory.getController(pluginIntent);
		return controller.stopPluginService(pluginIntent);
	}

	/**
	 * 解绑建立在所有的Service上的与给定ServiceConnection的绑定
	 */
	public boolean unbindAllServiceForPlugin(ServiceConnection conn) {
		// Both controllers are tried, so the result is true if either had the connection recorded.
		boolean result = false;
		boolean resultForProcess = false;
		if (hostServiceController != null) {
			result = hostServiceController.unbindPluginService(conn);
		}
		if (processHostServiceController != null) {
			resultForProcess = processHostServiceController.unbindPluginService(conn);
		}
		return result || resultForProcess;
	}

	/**
	 * 当退出应用程序时，销毁这些Service
	 */
	public void destroyServiceController() {
		// Each controller is destroyed, then nulled so the next request creates a fresh one.
		if (hostServiceController != null) {
			hostServiceController.destroyHostService();
			hostServiceController = null;
		}
		if(processHostServiceController != null){
			processHostServiceController.destroyProcessHostService();
			processHostServiceController = null;
		}
		// Clearing the singleton makes the next getInstance build a new ServiceController with a
		// new factory.
		mInstance = null;
	}
}
