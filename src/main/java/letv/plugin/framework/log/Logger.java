package letv.plugin.framework.log;

import android.util.Log;

/**
 * Writes the framework's messages to the Android log under one tag.
 */
public final class Logger {

    private final String mTag;

    /**
     * The tag is fixed for every level this instance writes.
     */
    public Logger(String tag) {
        this.mTag = tag;
    }

    public void d(String msg) {
        Log.d(mTag, msg);
    }

    public void i(String msg) {
        Log.i(mTag, msg);
    }

    public void w(String msg) {
        Log.w(mTag, msg);
    }

    public void e(String msg) {
        Log.e(mTag, msg);
    }

    /**
     * For one-off tags, without making an instance.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
