package letv.plugin.framework.event;

/**
 * An event of one widget: 10 loading, 22 loaded, 21 load failed, 12 started, 11 start failed,
 * 32 stopped, 31 stop failed, 42 unloaded, 41 unload failed. Failures carry their error code.
 */
public class WidgetEvent {

    private final int mEventType;
    /**
     * 0 when the event is not a failure; notifyListeners sends 0.
     */
    private final int mErrorCode;

    public WidgetEvent(int eventType, int errorCode) {
        this.mEventType = eventType;
        this.mErrorCode = errorCode;
    }

    public int getEventType() {
        return mEventType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
