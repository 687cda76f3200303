package com.solrivex.finder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.data.LoginDataSource;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.map.ui.home.Users;
import com.solrivex.finder.utils.OkHttpHelper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/** Base of the app's tests: a fresh API stand-in per test, MyConfig pointed at this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String MQTT = "tcp://127.0.0.1:1883";
    public static final String PHONE1 = "13800000001", UID1 = "u1001";
    public static final String PHONE2 = "13800000002", UID2 = "u1002";
    public static final String PASSWORD = "123456";
    protected ApiServer server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0, MQTT, new File("stubs/server/accounts.json"));
        MyConfig.serverUrl = "http://127.0.0.1:" + server.port();
        MyConfig.mqttUrl = MQTT;
        MyConfig.review = false;
        OkHttpHelper.mContext = app;
        // The app's process-wide state starts as in a new process.
        MyLatLng.latLng = null;
        MyLatLng.FocusLatLng = null;
        MyLatLng.isJump = 0;
        MyLatLng.uuid = "0";
        Users.vip = false;
        Users.markerList.clear();
    }

    @After
    public void stopServer() {
        server.stop();
        if (other != null) other.stop(0);
    }

    private com.sun.net.httpserver.HttpServer other;

    /** Points the app at a server that answers every request with this status and body (an error page, say). */
    protected void serverAnswers(int status, String body) throws java.io.IOException {
        if (other != null) other.stop(0);
        other = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] b = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        other.start();
        MyConfig.serverUrl = "http://127.0.0.1:" + other.getAddress().getPort();
    }

    /** Points the app at a port where nothing listens, as when the network is down. */
    protected static void serverUnreachable() {
        MyConfig.serverUrl = "http://127.0.0.1:1";
    }

    /** Logs in through the app's own login code, which stores uid, phone, name and cookie. */
    protected void login(String phone) {
        OkHttpHelper.mContext = app;
        assertTrue(new LoginDataSource().login(phone, PASSWORD) instanceof com.solrivex.finder.data.Result.Success);
    }

    /** Runs the main looper until the condition holds (background threads post their results). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in 15 s");
    }

    /**
     * Runs the action (a click, say), then runs the main looper until each worker thread ("Thread-N") that it or its
     * results started has ended; one left in Looper.loop() fails the wait.
     */
    protected static void settle(Runnable action) {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        waitUntil(() -> !workerAlive(before) && !workerAlive(before) && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Whether a worker thread ("Thread-N") not in before is alive. One that ends after starting another is seen
     * ended before that one shows up in this snapshot, so only a second look after an all-ended answer is sure.
     */
    private static boolean workerAlive(java.util.Set<Thread> before) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-") && t.isAlive()) return true;
        }
        return false;
    }

    /** Runs the action and waits, with the main looper held still, until the worker threads it started have ended. */
    public static void whileMainWaits(Runnable action) throws InterruptedException {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        while (workerAlive(before) || workerAlive(before))
            Thread.sleep(20);
    }

    /** Runs the action until its worker threads end (see settle); returns what those threads threw uncaught (a crash). */
    public static java.util.List<Throwable> crashes(Runnable action) {
        java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            settle(action);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return thrown;
    }

    /** Pulls the list to refresh when the load will fail: the screen says "获取数据失败" and folds the header away again. */
    protected static void pullFails(com.solrivex.finder.ui.map.ui.dashboard.RefreshListView list) {
        org.robolectric.shadows.ShadowToast.reset();
        pull(list);
        waitUntil(() -> "获取数据失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(refreshEnded(list));
    }

    /** Whether a pull-to-refresh list's header is folded away again. */
    public static boolean refreshEnded(android.widget.ListView list) {
        return list.getAdapter().getView(0, null, list).getPaddingTop() < 0;
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected static Intent nextStarted(Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static Intent nextStarted() {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A broker client of the test's own (another device or a web page): collects what arrives on the topic. */
    protected static org.eclipse.paho.client.mqttv3.MqttClient mqttWatch(String topic, java.util.List<String> got) throws Exception {
        org.eclipse.paho.client.mqttv3.MqttClient c = new org.eclipse.paho.client.mqttv3.MqttClient(MQTT,
                "test-" + System.nanoTime(), new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
        c.connect();
        c.subscribe(topic, (t, m) -> got.add(new String(m.getPayload(), "UTF-8")));
        return c;
    }

    /** Publishes a fix on finder/<uid> as that user's MapService does; waits until the logged-in user's server view has it. */
    protected static void publishLocation(String uid, double lat, double lng, String city) throws Exception {
        org.eclipse.paho.client.mqttv3.MqttClient c = new org.eclipse.paho.client.mqttv3.MqttClient(MQTT, "test-" + System.nanoTime(),
                new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
        c.connect();
        String fix = "{\"uid\":\"" + uid + "\",\"lng\":\"" + lng + "\",\"lat\":\"" + lat + "\",\"address\":\"" + city
                + "\",\"formattedAddress\":\"" + city + "某路1号\",\"battery\":\"80\",\"time\":\"" + System.currentTimeMillis() + "\"}";
        c.publish("finder/" + uid, fix.getBytes(java.nio.charset.StandardCharsets.UTF_8), 1, false);
        c.disconnect();
        c.close();
        waitUntil(() -> {
            try {
                return OkHttpHelper.getCookieActivity("/relation/recentlocation").contains(city);
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    /** Pulls a RefreshListView down past its header and lets go, as a finger does. */
    protected static void pull(com.solrivex.finder.ui.map.ui.dashboard.RefreshListView list) {
        long t = android.os.SystemClock.uptimeMillis();
        int[] ys = {10, 20, 600};
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, ys[0], 0));
        for (int y : ys) list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 600, 0));
    }

    /** What each data row of a list shows: name, info and distance, joined by " | " (none while a worker refills it). */
    protected static java.util.List<String> rows(android.widget.ListView list) {
        java.util.List<String> out = new java.util.ArrayList<>();
        android.widget.ListAdapter a = list.getAdapter();
        try {
            for (int p = list.getHeaderViewsCount(); a != null && p < a.getCount(); p++) {
                android.view.View v = a.getView(p, null, list);
                out.add(((android.widget.TextView) v.findViewById(com.solrivex.finder.R.id.user_name)).getText() + " | "
                        + ((android.widget.TextView) v.findViewById(com.solrivex.finder.R.id.user_info)).getText() + " | "
                        + ((android.widget.TextView) v.findViewById(com.solrivex.finder.R.id.user_distance)).getText());
            }
        } catch (IndexOutOfBoundsException e) {
            out.clear();
        }
        return out;
    }

    /** Hands a decoded QR text to the scan screen's decode callback, as the camera decoder does. */
    protected static void scan(com.solrivex.finder.ui.qr.QrScanActivity screen, String text) throws Exception {
        com.journeyapps.barcodescanner.BarcodeView view = ((com.journeyapps.barcodescanner.DecoratedBarcodeView)
                screen.findViewById(com.solrivex.finder.R.id.qr_scan_view)).getBarcodeView();
        java.lang.reflect.Field f = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("callback");
        f.setAccessible(true);
        ((com.journeyapps.barcodescanner.BarcodeCallback) f.get(view)).barcodeResult(new com.journeyapps.barcodescanner.BarcodeResult(
                new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE), null));
    }
}
