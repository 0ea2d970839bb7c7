/*
 * Hosts a plugin's Service subclass without declaring it to the system: the class is loaded
 * through the plugin's ClassLoader, instantiated directly, given the plugin's context and
 * Application by reflection, and then driven through its lifecycle callbacks by reflective calls.
 * Host code calls startPluginService, bindPluginService, unbindPluginService and
 * stopPluginService. Start and bind first run initEnvironment, which rebuilds the instance
 * whenever the state is INVALIDE or DESTROYED, and then call onCreate before the requested
 * callback. mState, the bind counter and the cached binder are shared by these paths, and a
 * destroy sets DESTROYED so that the next start or bind creates a fresh instance. Subclasses only
 * supply how the widget and its context are obtained.
 */
package letv.plugin.framework.service.plugin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.log.Logger;

/**
 * 实现简单Service，暂不考虑isolated支持
 */
public abstract class AbsPluginService {
	
	/**
	 * Names of android.app.Service fields that reconstructNestedService copies onto the plugin
	 * instance.
	 */
	private static final String[] SERVICE_FIELD_TO_REPLACE = new String[] {
			"mStartCompatibility",
	};

	protected final String widgetId;
	/**
	 * Path from which the separate-process subclass re-parses the widget; the same-process
	 * subclass passes null.
	 */
	final String widgetLocation;

	/* onStartCommand 的返回值 */
	private int startCommandReturned;
	/**
	 * Cleared when attaching the base context or setting mApplication fails; while false, start
	 * returns START_STICKY and bind returns null without touching the plugin.
	 */
	private boolean isKeyStepsOK =true;  // 重要的关键执行节点是否成功
	
	/* inner logger */
	private final Logger mLogger = new Logger("AbsPluginService");
	
	/* android.app.Service 的 Class，用于反射调用生命周期方法 */
	private Class<?> mServiceClass;

	/* 持有插件对应Service 的实例*/
	private Service widgetService;

	/* 持有onBind 返回的binder 对象*/
	private IBinder iBinder;
	
	/* 绑定计数，用于判断是否最后一次调用unBind()接口 */
	private int bindCount = 0;

	/**
	 * 插件Service主流程所处的状态机值，主要用来判断是否调用过插件Service 的onCreate了
	 */
	public enum State {
		INVALIDE, CREATED, STARTED, BINDED, UNBINDED, REBINDED, DESTROYED,
	}

	/**
	 * Starts as INVALIDE so the first start or bind builds the instance; each invoke helper sets
	 * it whether or not its reflective call succeeds.
	 */
	private State mState = State.INVALIDE;

	private final String widgetServiceClassName;
	private final ComponentName componentName;
	
	protected Widget mWidget;
	protected WidgetContext mWidgetContext;

	protected AbsPluginService(String serviceClassName, String widgetId, String widgetLocation) {
		widgetServiceClassName = serviceClassName;
		this.widgetId = widgetId;
		this.widgetLocation = widgetLocation;
		// The package name comes from the widget registered under widgetId, so that widget must be
		// resolvable when this object is constructed.
		componentName = new ComponentName(
				WidgetManager.getWidget(widgetId).getPackageInfo().packageName,widgetServiceClassName);
	}

	public boolean isLastUnbind() {
		// True both before any bind and after the last matching unbind.
		return bindCount == 0;
	}

	/**
	 * 下文基本皆调用service的方法进行操作。
	 *
	 */
	public int startPluginService(Intent intent, int flags, int startId) {
		// Rebuilds the instance only when none is live, so repeated starts reuse the same plugin
		// Service.
		initEnvironment();
		if (widgetService != null && isKeyStepsOK) {

			// onCreate runs once per live instance; a second start on a CREATED, STARTED or BINDED
			// service goes straight to onStartCommand.
			if (mState == State.DESTROYED || mState == State.INVALIDE) {
				invokeServiceOnCreate();
			}
			// The plugin's own return value goes back to the caller; START_STICKY is substituted
			// only when the reflective call fails.
			startCommandReturned = invokeServiceOnStartCommand(intent, flags, startId);

			return startCommandReturned;
		} else {
			mLogger.e("HostService onCreate error!! Create nested activity failed!!!!");
			return Service.START_STICKY;
		}
	}

	public boolean stopPluginService() {
		/* 已经destroy过则不再重复destroy */
		if (mState == State.DESTROYED || mState == State.INVALIDE) {
			// Returns false when already destroyed or never created by a start or bind.
			return false;
		}
		// Also clears the cached binder and sets DESTROYED, so a later start or bind rebuilds
		// everything.
		this.invokeServiceOnDestroy();

		return true;
	}

	/**
	 * 绑定插件Service，返回onBind 得到的binder 对象
	 * @return
	 */
	public IBinder bindPluginService(Intent intent) {
		initEnvironment();
		if (widgetService != null && isKeyStepsOK) {

			if (mState == State.DESTROYED || mState == State.INVALIDE) {
				invokeServiceOnCreate();
			}
			// Only the first bind calls onBind; later binds reuse the cached binder. A destroy
			// clears it, so a recreated instance gets its own onBind.
			if (iBinder == null) {
				iBinder = invokeServiceOnBind(intent);
			}
			// Example: two binds take the count from 0 to 1 to 2 with a single onBind call;
			// unbinding then takes it from 2 to 1 with no callback, and from 1 to 0 with onUnbind
			// and onDestroy.
			bindCount++;
			mLogger.d("onBind>>>>>counts-----------> " + bindCount);
			return iBinder;
		} else {
			mLogger.e("HostService onCreate error!! Create nested activity failed!!!!");
			return null;
		}

	}

	public boolean unbindPluginService(Intent intent) {
		/* 此处不应再调用initEnvironment()函数*/
		if (widgetService == null) {
			mLogger.e("HostService create error!! on unbindPluginService ");
			return false;
		}

		if (bindCount == 0) {
			// An unbind without a matching bind is rejected with the same exception type and
			// message the platform uses for an unregistered connection.
			throw new IllegalArgumentException("Service not registered: " + widgetService.toString());
		}
		bindCount--;
		// Teardown happens only at zero, so earlier unbinds leave the cached binder in place for
		// later binds.
		if (bindCount == 0) {
			/* 忽略onUnBind的返回值，目前不会回调onRebind */
			invokeServiceOnUnbind(intent);
			invokeServiceOnDestroy();
		}
		mLogger.d("onUnBind>>>>>counts-----------> " + bindCount);

		return true;
	}

	public void lowServiceMemory(){  // ~ onLowMemory()
		// Forwarded whenever an instance exists; the state is not checked.
		if (widgetService != null) {
			invokeServiceOnLowMemory();
		}
	}

	public void trimServiceMemory(int level){
		if (widgetService != null) {
			invokeServiceOnTrimMemory(level);
		}
	}

	public ComponentName getComponentName() {

		return componentName;
	}
	public String getWidgetServiceClassName(){

		return widgetServiceClassName;
	}
	
	/**
	 * 写成抽象方法是因为独立进程与同进程两种调用方式的初始化不同。
	 */
	protected abstract void initRequiredComponents();	
	
	/**
	 * 反射调用插件Service 的onCreate
	 */
	private void invokeServiceOnCreate() {
		try {
			// Looking the method up on android.app.Service and invoking it on the plugin instance
			// still runs the plugin's override, because Method.invoke dispatches virtually.
			Method onCreateMethod = mServiceClass.getDeclaredMethod("onCreate");
			onCreateMethod.setAccessible(true);
			onCreateMethod.invoke(widgetService );
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// CREATED is set even when the call failed, so onCreate is not retried until a destroy.
		mState = State.CREATED;
	}

	/**
	 * 反射调用插件Service 的onStartCommand，失败时返回START_STICKY
	 */
	private int invokeServiceOnStartCommand(Intent intent, int flags, int startId) {
		// Set before the call, so the state reads STARTED even if onStartCommand throws.
		mState = State.STARTED;
		try {
			Method onStartCommandMethod = mServiceClass.getDeclaredMethod("onStartCommand", Intent.class, int.class, int.class);
			onStartCommandMethod.setAccessible(true);
			// The boxed Integer returned by invoke is unboxed by the cast.
			return (int) onStartCommandMethod.invoke(widgetService, intent,  flags, startId);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return Service.START_STICKY;
	}

	/**
	 * 反射调用插件Service 的onBind，失败时返回null
	 */
	private IBinder invokeServiceOnBind(Intent intent) {
		// BINDED is set before onBind runs, whatever its outcome.
		mState = State.BINDED;
		try {
			Method onBindMethod = mServiceClass.getDeclaredMethod("onBind",Intent.class);
			onBindMethod.setAccessible(true);
			return (IBinder) onBindMethod.invoke(widgetService,intent);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 反射调用插件Service 的onDestroy
	 */
	private void invokeServiceOnDestroy() {
		mState = State.DESTROYED;
		// Dropping the binder means a rebuilt instance produces its own binder on the next bind.
		iBinder = null;
		try {
			Method onDestroy = mServiceClass.getDeclaredMethod("onDestroy");
			onDestroy.setAccessible(true);
			onDestroy.invoke(widgetService);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 反射调用插件Service 的onStart
	 *
	 * @param intent
	 * @param startId
	 */
	protected void  invokeServiceOnStart(Intent intent, int startId) {
		// Sets STARTED like the onStartCommand path but is reachable only from subclasses.
		mState = State.STARTED;
		try {
			Method onStart = mServiceClass.getDeclaredMethod("onStart", Intent.class, int.class);
			onStart.setAccessible(true);
			onStart.invoke(widgetService,intent, startId);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	protected void invokeServiceOnConfigurationChanged(Configuration newConfig){
	}

	/**
	 * super超类中为空方法，可能开发者不会实现此方法。
	 */
	private void invokeServiceOnLowMemory() {
		try {

			// Service itself declares onLowMemory, so the lookup succeeds even when the plugin
			// does not override it.
			Method onLowMemory = mServiceClass.getDeclaredMethod("onLowMemory");
			onLowMemory.setAccessible(true);
			onLowMemory.invoke(widgetService );
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	private void invokeServiceOnTrimMemory(int level){
		try {

			// level is passed to the plugin's onTrimMemory unchanged.
			Method onTrimMemory = mServiceClass.getDeclaredMethod("onTrimMemory", int.class);
			onTrimMemory.setAccessible(true);
			onTrimMemory.invoke(widgetService, level);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	protected void invokeServiceOnTaskRemoved(Intent rootIntent){}
	
	private boolean invokeServiceOnUnbind(Intent intent) {
		// The only caller runs onDestroy right after this, so UNBINDED is soon replaced by
		// DESTROYED.
		mState = State.UNBINDED;
		try {
			Method onUnbindMethod = mServiceClass.getDeclaredMethod("onUnbind", Intent.class);
			onUnbindMethod.setAccessible(true);
			return (boolean) onUnbindMethod.invoke(widgetService, intent);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 当Service的reBind触发函数被调用的时候onRebind会被调用，并且服务端onUnBind()的返回值为true的情况下才会被回调。
	 * @param intent
	 */
	protected void invokeServiceOnRebind(Intent intent) {
		try {

			Method onRebind = mServiceClass.getDeclaredMethod("onRebind", Intent.class);
			onRebind.setAccessible(true);
			onRebind.invoke(widgetService, intent);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	private void initServiceComponents(){
		// Reads the context that initRequiredComponents has just set, so this must run after that
		// hook.
		ClassLoader cl = mWidgetContext.getClassLoader();
		// 通过插件的ClassLoader 直接实例化Service
		try {
			// Instantiation goes through the class's public no-argument constructor, as the system
			// does for a declared Service.
			widgetService = (Service)cl.loadClass(widgetServiceClassName).newInstance();
			// mServiceClass stays null if loading the plugin class fails first, but callers check
			// widgetService or the state before any reflective call.
			mServiceClass = Class.forName("android.app.Service");
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called only from start and bind, never from unbind, so an unbind cannot recreate a destroyed
	 * instance.
	 */
	private void initEnvironment(){
		/* 状态为INVALIDE 或 DESTROYED 时重新初始化Service 实例与其Context */
		if(mState == State.INVALIDE || mState == State.DESTROYED){
			// Order matters: the subclass hook must supply mWidgetContext before its class loader
			// is read, and the instance must exist before its context is attached.
			initRequiredComponents();
			initServiceComponents();
			if (widgetService != null) {
				reconstructNestedService();
			}
		}
	}
	
	/**
	 * 为插件Service 实例设置base context 与 mApplication，并替换SERVICE_FIELD_TO_REPLACE 中的字段。 <br/>
	 * 前两步失败时isKeyStepsOK 置为false。
	 */

	private void reconstructNestedService() {

		try {
			// attachBaseContext is declared on ContextWrapper, not Service, so it is looked up
			// there; the nested app context becomes the base that the plugin's context calls
			// delegate to.
			Class<?> contextWrapperClass= Class.forName("android.content.ContextWrapper");
			Method attachBaseContextMethod = contextWrapperClass.
					getDeclaredMethod("attachBaseContext", Context.class);
			attachBaseContextMethod.setAccessible(true);
			attachBaseContextMethod.invoke(widgetService,mWidgetContext.getNestedAppContext());
		} catch (ClassNotFoundException e) {
			mLogger.e("AbsPluginService reconstructNestedService error! attachBaseContext failed!!");
			e.printStackTrace();
			isKeyStepsOK = false;
		} catch (IllegalAccessException e) {
			mLogger.e("AbsPluginService reconstructNestedService error! attachBaseContext failed!!");
			e.printStackTrace();
			isKeyStepsOK = false;
		} catch (IllegalArgumentException e) {
			mLogger.e("AbsPluginService reconstructNestedService error! attachBaseContext failed!!");
			e.printStackTrace();
			isKeyStepsOK = false;
		} catch (NoSuchMethodException e) {
			mLogger.e("AbsPluginService reconstructNestedService error! attachBaseContext failed!!");
			e.printStackTrace();
			isKeyStepsOK = false;
		} catch (InvocationTargetException e) {
			mLogger.e("AbsPluginService reconstructNestedService error! attachBaseContext failed!!");
			e.printStackTrace();
			isKeyStepsOK = false;
		}

		try{

			// mApplication is the field behind Service.getApplication, so the plugin sees the
			// widget's application context there.
			Field mApplicationField = mServiceClass.getDeclaredField("mApplication");
			mApplicationField.setAccessible(true);
			mApplicationField.set(widgetService,mWidgetContext.getApplicationContext());
		}catch (IllegalAccessException e) {
			mLogger.e("AbsPluginService reconstructNestedService error! replace Application failed!!");
			e.printStackTrace();
			isKeyStepsOK = false;
		} catch (IllegalArgumentException e) {
			mLogger.e("AbsPluginService reconstructNestedService error! replace Application failed!!");
			e.printStackTrace();
			isKeyStepsOK = false;
		} catch (NoSuchFieldException e) {
			mLogger.e("AbsPluginService reconstructNestedService error! replace Application failed!!");
			e.printStackTrace();
			isKeyStepsOK = false;
		}

		// Failures here are only logged, without a stack trace and without clearing isKeyStepsOK,
		// so start and bind still proceed.
		for (String fieldName : SERVICE_FIELD_TO_REPLACE) {
			try {
				Field fieldToReplace = mServiceClass.getDeclaredField(fieldName);
				fieldToReplace.setAccessible(true);
				fieldToReplace.set(widgetService, fieldToReplace.get(this));
			}  catch (IllegalAccessException e) {
				mLogger.e("AbsPluginService reconstructNestedService error! when replacing " + fieldName);
			} catch (IllegalArgumentException e) {
				mLogger.e("AbsPluginService reconstructNestedService error! when replacing " + fieldName);
			} catch (NoSuchFieldException e) {
				mLogger.e("AbsPluginService reconstructNestedService error! when replacing " + fieldName);
			}
		}
	}
}
