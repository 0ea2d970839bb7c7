package letv.plugin.framework.core;

import dalvik.system.DexClassLoader;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.utils.StringUtils;

/**
 * Loads a widget's code from its apk. A class it can't find is looked up in the loaded widgets
 * that this widget depends on.
 */
class WidgetClassLoader extends DexClassLoader {

    private final String[] mDependentPackages;

    /**
     * @param dependentPackages ids of the widgets this one depends on, separated by commas; null
     *                          or empty for none
     */
    WidgetClassLoader(String dexPath, String optimizedDir, String libDir, ClassLoader parent,
                      String dependentPackages) {
        super(dexPath, optimizedDir, libDir, parent);
        // The split trims around commas: " a , b" gives [a, b].
        mDependentPackages = StringUtils.equalsNull(dependentPackages)
                ? new String[0] : dependentPackages.trim().split("\\s*,\\s*");
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            // Reached only after the parent failed; the widget's own apk is searched before its
            // dependents.
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            for (String widgetId : mDependentPackages) {
                Widget widget = WidgetManager.getWidget(widgetId);
                // A dependent that is not installed or not loaded is skipped.
                WidgetContext context = widget == null ? null : widget.getWidgetContext();
                if (context != null) {
                    try {
                        return context.getClassLoader().loadClass(name);
                    } catch (ClassNotFoundException notInDependent) {
                        // try the next dependent widget
                    }
                }
            }
            // When no dependent has the class, the original exception is rethrown.
            throw e;
        }
    }
}
