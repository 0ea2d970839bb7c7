package letv.plugin.framework.event;

/**
 * An event of the framework: 1 initialising, 2 initialised, 4 failed, 8 unsupported.
 */
public class FrameworkEvent {

    /**
     * The listed types are powers of two; an event holds the single type it was made with.
     */
    private final int mEventType;

    public FrameworkEvent(int eventType) {
        this.mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }
}
