/*
 * Separate-process variant: each time the base class reinitializes, it re-parses the widget from
 * widgetLocation and makes a new widget context through a WidgetReloader built from the supplied
 * Context.
 */
package letv.plugin.framework.service.plugin;

import android.content.Context;

import letv.plugin.framework.core.WidgetReloader;

public class PluginServiceSeparateProcess extends AbsPluginService {

	private WidgetReloader widgetReloader;


	public PluginServiceSeparateProcess(String serviceClassName, String widgetId, String widgetLocation, Context context) {
		super(serviceClassName, widgetId, widgetLocation);
		widgetReloader = new WidgetReloader(context);
	}

	@Override
	protected void initRequiredComponents() {

		if(widgetReloader == null) {
			return;
		}
		mWidget = widgetReloader.reParseWidgetInfo(widgetLocation);
		mWidgetContext = widgetReloader.reMakeWidgetContext(mWidget);
	}

}
