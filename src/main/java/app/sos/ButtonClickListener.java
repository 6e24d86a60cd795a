package app.sos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.bralaren.help.MainActivity;

/**
 * 职责：定位按钮、发信息按钮点击监听<br>
 */
final public class ButtonClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final int action;

    /**
     * Action 0 handles the locate button. Any other value sends the typed message.
     */
    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    final public void onClick(View view) {
        switch (action) {
            case 0:
                Intent intent;
                // Before API 23, permissions are granted at install, so the runtime check only
                // applies from 23 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                        break;
                    }
                }
                // A re-request is made only if a fix has already been received. Otherwise the
                // device's location settings page is opened.
                if (activity.lastLocation != null) {
                    activity.requestLocation();
                } else {
                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
                break;
            default:
                // The input is read and then cleared, so an empty message is still sent.
                String message = activity.messageInput.getText().toString();
                activity.stateMessageText.setText("发送中");
                activity.messageInput.setText("");
                // The network call runs on a new thread because Android rejects network I/O on the
                // main thread.
                new Thread(new HttpSender(activity, "https://api.sos-help.example/sos/message", message, 1)).start();
                break;
        }
    }

}
