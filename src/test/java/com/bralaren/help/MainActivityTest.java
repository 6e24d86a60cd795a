/*
 * Drives MainActivity under Robolectric and checks what its screen shows, which location requests
 * it holds and what it sends to a local HTTPS server. Each test gets a fresh activity that has
 * already been created, started and resumed. Most tests then answer the permission request, feed
 * fixes through the shadowed LocationManager or press a button, and read the resulting text.
 * Uploads run on worker threads, so awaitWorkers joins them and drains the main looper before any
 * result is read. A test starts a HelpServer only when it checks uploads, and stopServer closes
 * whatever server is still running.
 */
package com.bralaren.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.HelpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters: the request check compares the requested permissions with this list in
     * order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Headers that both upload paths must carry, whatever their values.
     */
    private static final List<String> DEVICE_HEADERS = Arrays.asList("brand", "model", "manufacturer", "androidVersion");

    /**
     * JUnit builds a new test instance per test, so every test starts from its own freshly set-up
     * activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Null unless a test starts a server, and set back to null when a test stops it itself, so it
     * is never stopped twice.
     */
    private HelpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static Location fix(double lat, double lng, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(12.34);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Milliseconds times 1,000,000 gives nanoseconds, so a fix with a later wall time is also
        // later by elapsed realtime.
        location.setElapsedRealtimeNanos(time * 1_000_000);
        return location;
    }

    /** Answers the permission request as the host does after the user's choice. */
    private void answerPermissions(boolean granted) {
        // The grant goes to the shadow application before the callback runs, so permission checks
        // made from the callback see it. On denial only the result array reports the choice.
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Uses the request code the activity asked with, as the first test asserts.
        activity.onRequestPermissionsResult(0x1f9, PERMISSIONS, new int[]{result, result});
    }

    private int listeners() {
        // Counts only requests registered on the GPS provider.
        return shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    private static Set<Thread> threads() {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** Delivers what the main looper holds, waits for the worker threads started since {@code before}, then shows their results. */
    private static void awaitWorkers(Set<Thread> before) throws InterruptedException {
        // Runs posted work first, since that work may be what starts the upload threads.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : threads()) {
            // Only threads that are new since the snapshot and carry the default "Thread-" name
            // are joined. Each join waits at most 10 seconds.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10_000);
            }
        }
        // A second drain delivers the results the workers posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds a fix through the LocationManager and returns the screen once its uploads have answered. */
    private String locate(Location location) throws InterruptedException {
        Set<Thread> before = threads();
        // Hands the fix to every listener registered for its provider.
        shadowOf(locationManager).simulateLocation(location);
        awaitWorkers(before);
        return activity.stateText.getText().toString();
    }

    @Test
    public void openingTheScreenAsksForBothLocationPermissions() {
        assertEquals("我需要定位权限，才能知道你的位置", activity.stateText.getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0x1f9, request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void grantedPermissionShowsTheLastKnownFixAndListens() {
        // The fix sits at the point the app measures its distance from, so the expected distance
        // is 0.00. Its time of 0 is the epoch.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(33.759325, 119.802527, 20f, 0));
        answerPermissions(true);
        String text = activity.stateText.getText().toString();
        assertTrue(text, text.startsWith("定位信息：\n经纬度：(33.759325, 119.802527)\n海拔高度12.34米\n精确度可能偏差多少米：20.00"));
        assertTrue(text, text.endsWith("距离阜宁 0.00米\n\n正在发送定位"));
        // Formats with the same pattern and the default zone, so the expected timestamp holds in
        // any time zone.
        assertTrue(text, text.contains("最后一次定位时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0))));
        assertEquals(2, listeners());
    }

    @Test
    public void deniedPermissionOrLocationOffShowsNoFixAndDoesNotListen() {
        answerPermissions(false);
        assertEquals("没有定位信息\n\n我没有定位权限，我不知道你的位置", activity.stateText.getText().toString());
        assertEquals(0, listeners());

        // With the permission granted but all three providers off, the second branch is reached.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        answerPermissions(true);
        assertEquals("没有定位信息\n\n定位没有打开，我不知道你的位置", activity.stateText.getText().toString());
        assertEquals(0, listeners());
    }

    @Test
    public void locateButtonOpensAppSettingsWithoutPermission() {
        // The click happens before any permission answer, so the permission is still missing.
        activity.findViewById(R.id.btn_click).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.bralaren.help", intent.getDataString());
    }

    @Test
    public void locateButtonLocatesAgainAfterAFixWithTheSameListeners() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2, 121.4, 20f, 0));
        answerPermissions(true);
        activity.findViewById(R.id.btn_click).performClick();
        assertEquals(2, listeners());
        controller.pause().stop().destroy();
        assertEquals(0, listeners());
    }

    @Test
    public void locateButtonOpensLocationSettingsWithoutAFix() {
        // No last known fix is set, so the button has no fix to act on.
        answerPermissions(true);
        activity.findViewById(R.id.btn_click).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void everyFixIsUploadedAndOnlyABetterOneIsShown() throws Exception {
        server = new HelpServer();
        answerPermissions(true);
        // Traces the header encoding: 33.7593259 is shown rounded to 33.759326, while the lat
        // header 33759325 is 33.7593259 × 1e6 truncated toward zero. Likewise lng gives
        // -119802527, altitude 12.34 becomes 1234, and accuracy 20.456 becomes 20.46.
        String text = locate(fix(33.7593259, -119.8025279, 20.456f, 1_700_000_000_123L));
        assertTrue(text, text.contains("(33.759326, -119.802528)") && text.endsWith("\n\n发送成功啦！注意安全！"));
        HelpServer.Request request = server.requests.get(0);
        assertEquals("/sos/location", request.path);
        assertEquals("33759325", request.headers.get("lat"));
        assertEquals("-119802527", request.headers.get("lng"));
        assertEquals("1234", request.headers.get("altitude"));
        assertEquals("1700000000123", request.headers.get("time"));
        assertEquals("20.46", request.headers.get("minDistance"));
        assertTrue(request.headers.keySet().containsAll(DEVICE_HEADERS));

        // Accuracy 50 is worse than 20, so the screen keeps the first fix. The upload still
        // happens, as the last lat header shows.
        text = locate(fix(31.2, 121.4, 50f, 1_700_000_100_000L));
        assertTrue(text, text.contains("(33.759326, -119.802528)") && text.endsWith("发送成功啦！注意安全！"));
        assertEquals("31200000", server.requests.get(server.requests.size() - 1).headers.get("lat"));

        // Accuracy 5 beats 20, so this fix replaces the shown one.
        text = locate(fix(30.5, 114.3, 5f, 1_700_000_200_000L));
        assertTrue(text, text.contains("(30.500000, 114.300000)") && text.endsWith("发送成功啦！注意安全！"));

        // With the server stopped, the next upload fails and the failure text ends the screen.
        server.stop();
        server = null;
        text = locate(fix(29.5, 106.5, 5f, 1_700_000_300_000L));
        assertTrue(text, text.endsWith("发送失败了！网络有问题！"));
    }

    @Test
    public void sendButtonClearsTheInputAndSendsTheMessage() throws Exception {
        server = new HelpServer();
        activity.messageInput.setText("我在山上迷路了");
        Set<Thread> before = threads();
        activity.findViewById(R.id.btn_message).performClick();
        // The input is cleared and the pending text shown on the click itself, before any worker
        // finishes.
        assertEquals("", activity.messageInput.getText().toString());
        assertEquals("发送中", activity.stateMessageText.getText().toString());
        awaitWorkers(before);
        assertEquals("发送成功啦！注意安全！", activity.stateMessageText.getText().toString());
        HelpServer.Request request = server.requests.get(0);
        assertEquals("/sos/message", request.path);
        assertEquals("我在山上迷路了", request.headers.get("msg"));
        assertTrue(request.headers.keySet().containsAll(DEVICE_HEADERS));

        // The second send reuses the now empty input, and only the failure text is checked.
        server.stop();
        server = null;
        before = threads();
        activity.findViewById(R.id.btn_message).performClick();
        awaitWorkers(before);
        assertEquals("网络有问题！", activity.stateMessageText.getText().toString());
    }
}
