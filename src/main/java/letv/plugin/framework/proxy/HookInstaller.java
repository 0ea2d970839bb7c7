/*
 * Swaps ActivityThread's static package manager binder for a dynamic proxy over IPackageManager.
 * installHook reads the current value, leaves it alone when it is already this installer's proxy,
 * and otherwise wraps it; setHookEnable flips a flag the proxy reads on every call, so
 * interception can be turned on and off without reinstalling. The singleton keeps the last proxy
 * it installed to detect repeat installs.
 */
package letv.plugin.framework.proxy;

import android.app.ActivityThread;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.core.WidgetManager;
import letv.plugin.framework.log.Logger;

/**
 * Puts a proxy in front of the process's package manager binder (ActivityThread.sPackageManager).
 * While enabled it answers getPackageInfo for installed widgets, which the system does not know,
 * with the widget's PackageInfo; every other call goes on to the real package manager.
 */
public final class HookInstaller {

    private static final HookInstaller sInstance = new HookInstaller();

    private final Logger mLogger = new Logger("HookInstaller");
    /**
     * Volatile because the proxy may run on any thread while setHookEnable runs on another.
     */
    private volatile boolean mHookEnable;
    private Object mHookedPackageManager;

    private HookInstaller() {
    }

    public static HookInstaller getInstance() {
        return sInstance;
    }

    /**
     * @param proxyLoader the class loader that defines the proxy; null for the package manager's
     */
    public synchronized void installHook(Context context, ClassLoader proxyLoader) throws Exception {
        Field packageManagerField = ActivityThread.class.getDeclaredField("sPackageManager");
        packageManagerField.setAccessible(true);
        Object current = packageManagerField.get(null);
        if (current != null && current == mHookedPackageManager) {
            return;
        }
        // When the field is still null, ActivityThread.getPackageManager supplies the real binder
        // to wrap.
        final Object base = current != null ? current : ActivityThread.getPackageManager();
        Class<?> packageManagerClass = Class.forName("android.content.pm.IPackageManager");
        ClassLoader loader = proxyLoader != null ? proxyLoader : packageManagerClass.getClassLoader();
        mHookedPackageManager = Proxy.newProxyInstance(loader, new Class<?>[]{packageManagerClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (mHookEnable && "getPackageInfo".equals(method.getName())
                                && args != null && args.length > 0 && args[0] instanceof String) {
                            Widget widget = WidgetManager.getWidget((String) args[0]);
                            if (widget != null) {
                                return widget.getPackageInfo();
                            }
                        }
                        try {
                            return method.invoke(base, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps reflection's wrapper so callers see the package manager's
                            // own exception, such as a RemoteException, as if no proxy stood
                            // between.
                            throw e.getCause();
                        }
                    }
                });
        packageManagerField.set(null, mHookedPackageManager);
        mLogger.i("package manager hook installed for " + context.getPackageName());
    }

    public void setHookEnable(boolean enable) {
        mHookEnable = enable;
    }
}
