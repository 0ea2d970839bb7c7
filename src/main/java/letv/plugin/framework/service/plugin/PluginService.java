/*
 * Same-process variant: initRequiredComponents takes the widget and its context straight from the
 * WidgetManager entry, so no widget location is needed.
 */
package letv.plugin.framework.service.plugin;

import letv.plugin.framework.core.WidgetManager;

/**
 * 同进程模式下的插件Service封装类
 */

public class PluginService extends AbsPluginService {
	public PluginService(String serviceClassName, String widgetId) {
		super(serviceClassName, widgetId, null);
	}


	@Override
	protected void initRequiredComponents() {
		mWidget = WidgetManager.getWidget(widgetId);
		mWidgetContext = mWidget.getWidgetContext();
	}
}
