/*
 * A ServiceConnection that stores the last component and binder it was connected to.
 */
package letv.plugin.framework.testing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** A widget's ServiceConnection that keeps what it was connected to. */
public class RecordingConnection implements ServiceConnection {

    public ComponentName name;
    /**
     * Both fields stay null until onServiceConnected runs, so tests poll binder to see that the
     * bind finished.
     */
    public IBinder binder;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.name = name;
        this.binder = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
