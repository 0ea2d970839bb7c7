package letv.plugin.framework.model;

/**
 * Why a widget was left out; type 1: the host's version is below the widget's minimum.
 */
public class IssueType {

    private final String mWidgetId;
    private final int mType;

    public IssueType(String widgetId, int type) {
        this.mWidgetId = widgetId;
        // Only type 1 is described above.
        this.mType = type;
    }

    public String getWidgetId() {
        return mWidgetId;
    }

    public int getType() {
        return mType;
    }
}
