/*
 * Builds a WidgetClassLoader ahead of loading and keeps it, keyed by widget id, until it is
 * cleared. startPreload acts only when exactly one widget is passed. The map is created on the
 * first preload, so lookups made before that, or for other ids, return null.
 */
package letv.plugin.framework.core;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import letv.plugin.framework.base.Widget;

final class WidgetPreloader {

    private final Context hostContext;

    private HashMap<String, WidgetClassLoader> preloadedClassLoader;

    public WidgetPreloader(Context hostContext) {
        this.hostContext = hostContext;
    }

    public void startPreload(List<Widget> preloadWidgets){
        // only a single widget is preloaded
        if(preloadWidgets != null && preloadWidgets.size() == 1) {
            Widget widget = preloadWidgets.get(0);
            preloadClassLoader(widget, hostContext);
        }
    }

    public void cleanPreloadedAttribute(){
        if(preloadedClassLoader != null) {
            preloadedClassLoader.clear();
        }
    }

    public WidgetClassLoader getPreloadedClassLoader(String widgetId){
        if(preloadedClassLoader == null) {
            return null;
        }
        return preloadedClassLoader.get(widgetId);
    }

    private void preloadClassLoader(Widget widget, Context context){
        if(widget == null || context == null){
            return;
        }

        if(preloadedClassLoader == null) {
            preloadedClassLoader = new HashMap<>();
        }

        //创建插件的ClassLoader
        WidgetClassLoader classLoader = new WidgetClassLoader(
                widget.getLocation(),
                widget.getDexDir(),
                widget.getLibDir(),
                context.getClassLoader(),
                widget.getDependentPackages());
        // The class loader's parent is the host context's class loader. A second preload of the
        // same id replaces the earlier entry.
        preloadedClassLoader.put(widget.getWidgetId(), classLoader);
    }
}
