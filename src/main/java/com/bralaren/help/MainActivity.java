package com.bralaren.help;

import app.sos.ButtonClickListener;
import app.sos.HttpSender;
import app.sos.LocationForwarder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {

    public TextView stateMessageText;
    public EditText messageInput;
    public TextView stateText;
    public Location lastLocation;
    // The same two listeners are registered on every request, so a new request replaces the last.
    public final LocationForwarder[] forwarders = {new LocationForwarder(this, 0), new LocationForwarder(this, 1)};

    @Override
    final public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // stateText must be found before requestLocation, because showStatus writes to it.
        stateText = findViewById(R.id.state);
        stateMessageText = findViewById(R.id.state_message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            // The request is asynchronous. Locating starts in onRequestPermissionsResult.
            requestPermissions(permission, 0x1f9);
            stateText.setText("我需要定位权限，才能知道你的位置");
        } else {
            requestLocation();
        }

        findViewById(R.id.btn_click).setOnClickListener(new ButtonClickListener(this, 0));

        messageInput = findViewById(R.id.et_message);

        findViewById(R.id.btn_message).setOnClickListener(new ButtonClickListener(this, 1));

    }

    @Override
    final public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and results are ignored, because requestLocation re-checks the
        // permissions itself.
        requestLocation();
    }

    final public void showStatus(final String msg) {
        String loc;
        if (lastLocation == null) {
            loc = "没有定位信息\n\n" + msg;
        } else {
            String d = "无法计算";
            try {
                float[] results = new float[1];
                // The distance in metres is written to results[0]. If it throws, the "cannot
                // compute" text stays.
                Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), 33.759325, 119.802527, results);
                d = String.format(Locale.CHINA, "%.2f米", results[0]);
            } catch (Throwable ignored) {
            }
            loc = String.format(Locale.CHINA,
                    "定位信息：\n经纬度：(%.6f, %.6f)\n海拔高度%.2f米" +
                            "\n精确度可能偏差多少米：%.2f (-1表示没办法知道精度)\n最后一次定位时间：%s\n距离阜宁 %s\n\n%s",
                    lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude(),
                    lastLocation.hasAccuracy() ? lastLocation.getAccuracy() : -1.0f,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastLocation.getTime())), d, msg);
        }
        stateText.setText(loc);
    }

    final public void requestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showStatus("我没有定位权限，我不知道你的位置");
                return;
            }
        }
        showStatus("正在定位中");
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        String bestProvider = lm.getBestProvider(criteria, true);
        if (bestProvider == null) {
            showStatus("定位没有打开，我不知道你的位置");
            return;
        }
        @SuppressLint("MissingPermission") Location loc = lm.getLastKnownLocation(bestProvider);
        if (loc != null) {
            // Assigned first, so the cached fix replaces lastLocation whatever its accuracy.
            lastLocation = loc;
            onLocationUpdate(loc);
        }
        // Updates are requested at least 3000 ms apart. One listener waits for 1000 m of movement
        // and the other for 100 m.
        lm.requestLocationUpdates(bestProvider, 3000, 1000.0f, forwarders[0]);
        lm.requestLocationUpdates(bestProvider, 3000, 100.0f, forwarders[1]);
    }

    @Override
    final protected void onDestroy() {
        super.onDestroy();
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        lm.removeUpdates(forwarders[0]);
        lm.removeUpdates(forwarders[1]);
    }

    final public void onLocationUpdate(Location location) {
        // A newer fix replaces lastLocation only if both have an accuracy and the new radius is no
        // larger. For example, a 20 m fix is kept over a 35 m one but replaced by a 15 m one.
        // Every incoming fix is uploaded regardless.
        if (lastLocation == null) {
            lastLocation = location;
        } else if (location.hasAccuracy() && lastLocation.hasAccuracy() && lastLocation.getAccuracy() >= location.getAccuracy()) {
            lastLocation = location;
        }
        showStatus("正在发送定位");
        new Thread(new HttpSender(this, "https://api.sos-help.example/sos/location", location, 0)).start();
    }

}
