package app.sos;

import android.location.Location;
import android.os.Build;

import com.bralaren.help.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * 职责：将定位、信息放在Http请求头里发送到服务器<br>
 * 交互上下文：在Activity的onLocationUpdate(Location)和发信息按钮中发起，传入url和Location对象或信息<br>
 */
final public class HttpSender implements Runnable {

    public final int mode;

    public final String url;
    public final Object payload;
    public final MainActivity activity;

    public HttpSender(MainActivity activity, String url, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.url = url;
        this.payload = payload;
    }

    @Override
    final public void run() {
        URLConnection urlConnection;
        InputStream inputStream;
        switch (mode) {
            case 0:
                Location location = (Location) payload;
                try {
                    urlConnection = new URL(url).openConnection();
                    // Coordinates are sent as integer micro-degrees, truncated. For example,
                    // 33.759325 becomes 33759325.
                    urlConnection.addRequestProperty("lat", String.format(Locale.CHINA, "%d", (long) (location.getLatitude() * 1E6)));
                    urlConnection.addRequestProperty("lng", String.format(Locale.CHINA, "%d", (long) (location.getLongitude() * 1E6)));
                    // Altitude is sent in centimetres, so 12.34 m becomes 1234.
                    urlConnection.addRequestProperty("altitude", String.format(Locale.CHINA, "%d", (long) (location.getAltitude() * 100)));
                    // Location time is milliseconds since the epoch in UTC.
                    urlConnection.addRequestProperty("time", String.format(Locale.CHINA, "%d", location.getTime()));
                    // Locale.CHINA keeps a dot as the decimal separator and ASCII digits whatever
                    // the device locale.
                    urlConnection.addRequestProperty("minDistance", String.format(Locale.CHINA, "%.2f", location.getAccuracy()));
                    urlConnection.addRequestProperty("brand", Build.BRAND);
                    urlConnection.addRequestProperty("model", Build.MODEL);
                    urlConnection.addRequestProperty("manufacturer", Build.MANUFACTURER);
                    urlConnection.addRequestProperty("androidVersion", Build.VERSION.RELEASE);
                    urlConnection.connect();
                    // HttpURLConnection throws IOException here for error status codes, so
                    // reaching the next line means the server accepted the request.
                    inputStream = urlConnection.getInputStream();
                    byte[] data = new byte[1024];
                    // The body is drained and then discarded. Only success or failure is reported.
                    while (inputStream.read(data) > 0) {
                    }
                    // UI updates are posted to the main thread, because views must not be touched
                    // from this worker thread.
                    activity.runOnUiThread(new ResultMessenger(activity, 0));
                } catch (IOException e) {
                    activity.runOnUiThread(new ResultMessenger(activity, 1));
                }
                break;
            default:
                String message = (String) payload;
                try {
                    urlConnection = new URL(url).openConnection();
                    // Header values must be ASCII, so the message is sent percent-encoded as UTF-8.
                    urlConnection.addRequestProperty("msg", URLEncoder.encode(message, "UTF-8"));
                    urlConnection.addRequestProperty("brand", Build.BRAND);
                    urlConnection.addRequestProperty("model", Build.MODEL);
                    urlConnection.addRequestProperty("manufacturer", Build.MANUFACTURER);
                    urlConnection.addRequestProperty("androidVersion", Build.VERSION.RELEASE);
                    urlConnection.connect();
                    inputStream = urlConnection.getInputStream();
                    byte[] data = new byte[1024];
                    while (inputStream.read(data) > 0) {
                    }
                    activity.runOnUiThread(new StatusTextUpdater(activity, "发送成功啦！注意安全！"));
                } catch (IOException e) {
                    activity.runOnUiThread(new StatusTextUpdater(activity, "网络有问题！"));
                }
                break;
        }
    }
}
