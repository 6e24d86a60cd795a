package app.sos;

import android.location.Location;
import android.location.LocationListener;

import com.bralaren.help.MainActivity;

/**
 * 职责：转发位置到Activity<br>
 * 交互上下文：在Activity的requestLocation()添加定位监听器<br>
 */
final public class LocationForwarder implements LocationListener {

    /**
     * Only the default branch exists, so every mode value forwards the fix the same way.
     */
    public final int mode;
    public final MainActivity activity;

    public LocationForwarder(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onLocationChanged(Location location) {
        switch (mode) {
            default:
                // Callbacks come on the looper of the thread that registered the listener.
                // MainActivity registers from the main thread, so UI work here is allowed.
                activity.onLocationUpdate(location);
                break;
        }
    }

}
