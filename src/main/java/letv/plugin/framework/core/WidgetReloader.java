/*
 * Re-runs parsing, and a synchronous load for a widget followed by creation of its Application,
 * without the state checks doStart makes.
 */
package letv.plugin.framework.core;

import android.content.Context;
import android.support.annotation.Nullable;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;

public class WidgetReloader {

    private final Context mContext;

    public WidgetReloader(Context context) {
        this.mContext = context;
    }

    public Widget reParseWidgetInfo(String widgetPath){
        WidgetParser parser = new WidgetParser(mContext);
        return parser.parseWidget(widgetPath);
    }

    @Nullable
    public WidgetContext reMakeWidgetContext(Widget widget){
        // An already loaded widget keeps and returns its existing context. The context is returned
        // whether or not application creation succeeds.
        WidgetLoader widgetLoader = new WidgetLoader((WidgetImpl) widget);
        widgetLoader.doLoad(mContext);
        WidgetContext widgetContext = widget.getWidgetContext();

        if(widgetContext == null) {
            return null;
        }
        WidgetLauncher launcher = new WidgetLauncher();
        launcher.createWidgetApplication(widgetContext);
        return widgetContext;
    }

}
