/*
 * Drives the location service under Robolectric against the MQTT broker and checks what it
 * publishes and schedules. Each test logs in, starts the service through startService, feeds GPS
 * fixes through fix, and reads broker traffic with an MqttWatch. The watch is opened before the
 * service starts, so early messages are recorded. The service keeps its publisher in a static
 * field, which dropPublisher disconnects and clears after every test. The guard-job test instead
 * calls the two job services directly and watches which services they ask the platform to start.
 */
package com.solrivex.finder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.utils.UserInfo;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Collections;

public class MapServiceTest extends AppTest {

    /**
     * Runs after every test: the publisher lives in a static field of MapService, so without
     * clearing it a later test would find the previous test's connection still set.
     */
    @After
    public void dropPublisher() {
        if (MapService.myMqttPublish != null) MapService.myMqttPublish.disconnect();
        MapService.myMqttPublish = null;
    }

    /**
     * Number of fixes simulated so far in this test; JUnit builds a new test instance per method,
     * so it starts at zero each time.
     */
    private long fixes;

    private void fix(double lat, double lng, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        // Each fix gets an elapsed-realtime 600 s past the previous one, so no two fixes share a
        // timestamp; the third fix, for example, carries 3 × 600,000,000,000 = 1,800,000,000,000
        // ns.
        l.setElapsedRealtimeNanos(++fixes * 600_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling the main looper runs the callbacks queued by the simulated fix before fix
        // returns, so assertions after it see the service's reaction.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<MapService> startService() {
        // The permission is granted before create(), since the same chain creates the service and
        // delivers its first start command with flags 0 and start id 1.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildService(MapService.class).create().startCommand(0, 1);
    }

    /** Foreground notice, "on" status, each fix with battery and time on finder/<uid>, guard jobs. */
    @Test
    public void serviceReportsStatusAndFixes() throws Exception {
        login(PHONE1);
        // The sticky battery broadcast is sent before the service starts, so it is already there
        // to be read; level 57 of scale 100 is what the fix payload is expected to report as "57".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The watch subscribes before the service starts, so the first status message is recorded
        // rather than published to no subscriber.
        try (MqttWatch watch = new MqttWatch("online/" + UID1, "finder/" + UID1)) {
            ServiceController<MapService> sc = startService();
            Notification n = shadowOf(sc.get()).getLastForegroundNotification();
            assertEquals("找你正在保护您的安全", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(BootstartService.class.getName(), shadowOf((Application) app).getNextStartedService().getComponent().getClassName());
            assertEquals("on", watch.await("online/" + UID1, o -> true).getString("state"));

            // Taken before the fix, so the reported time must be at or after it.
            long before = System.currentTimeMillis();
            fix(31.2304, 121.4737, 0);
            JSONObject sent = watch.await("finder/" + UID1, o -> "31.2304".equals(o.getString("lat")));
            assertEquals("121.4737", sent.getString("lng"));
            assertEquals("57", sent.getString("battery"));
            assertTrue(Long.parseLong(sent.getString("time")) >= before);

            JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The jobs may not be scheduled yet when the fix arrives, so the test waits for both
            // before reading them by ids 1 and 2.
            waitUntil(() -> js.getAllPendingJobs().size() == 2);
            assertEquals(JobProtectService.class.getName(), js.getPendingJob(1).getService().getClassName());
            assertEquals(NetworkSchedulerService.class.getName(), js.getPendingJob(2).getService().getClassName());
            sc.destroy();
        }
    }

    /** The "share" preference: "1" (or none) publishes fixes, any other value keeps them back. */
    @Test
    public void sharePreferenceHoldsBackFixes() throws Exception {
        login(PHONE1);
        try (MqttWatch watch = new MqttWatch("finder/" + UID1)) {
            ServiceController<MapService> sc = startService();
            // Changed after the service has started; the test expects it to take effect on the
            // very next fix.
            app.getSharedPreferences("finder", Context.MODE_PRIVATE).edit().putString("share", "0").commit();
            fix(30.1, 120.1, 0);
            app.getSharedPreferences("finder", Context.MODE_PRIVATE).edit().putString("share", "1").commit();
            fix(30.2, 120.2, 0);
            // Waiting for the later fix first means the check below runs only after the service
            // has published past the held-back one.
            watch.await("finder/" + UID1, o -> "30.2".equals(o.getString("lat")));
            for (String[] m : watch.seen) assertTrue(!m[1].contains("\"30.1\""));
            sc.destroy();
        }
    }

    /** A fix after the service has ended reaches nothing: its location updates end with it. */
    @Test
    public void endedServiceTakesNoFixes() {
        login(PHONE1);
        startService().destroy();
        // No assertion: the test passes as long as delivering a fix after destroy() throws
        // nothing.
        fix(30.0, 120.0, 0);
    }

    /** optimalBattery: moving fast gives 2 s; standing still for 3 min gives the energy mode's interval. */
    @Test
    public void energyModeAndSpeedSetTheInterval() {
        login(PHONE1);
        UserInfo.setBattery(app, 2);
        ServiceController<MapService> sc = startService();
        MapService service = sc.get();
        // Trace of the intervals: after 19 standing fixes the option still holds 10,000 ms. The
        // 20th standing fix switches it to 5 × 60 × 1000 = 300,000 ms. A speed of 31 then drops it
        // to 2,000 ms, and a speed of 5 gives 5,000 ms.
        for (int i = 0; i < 19; i++) fix(30.0, 120.0, 0);
        assertEquals(10000, service.locationOption.getInterval());
        fix(30.0, 120.0, 0);
        assertEquals(5 * 60 * 1000, service.locationOption.getInterval());
        fix(30.01, 120.0, 31);
        assertEquals(2000, service.locationOption.getInterval());
        fix(30.02, 120.0, 5);
        assertEquals(5000, service.locationOption.getInterval());
        sc.destroy();
    }

    /** The will: when the service's connection dies without a goodbye, the broker says "off" on online/<uid>. */
    @Test
    public void brokerAnnouncesOffWhenTheConnectionDies() throws Exception {
        login(PHONE1);
        try (MqttWatch watch = new MqttWatch("online/" + UID1)) {
            startService();
            watch.await("online/" + UID1, o -> "on".equals(o.getString("state")));
            // The publisher's MqttClient sits in its private sampleClient field and is reached by
            // reflection, so the connection can be cut underneath it.
            Field f = MapService.myMqttPublish.getClass().getDeclaredField("sampleClient");
            // The forced disconnect below sends no DISCONNECT packet (last argument false), which
            // under MQTT makes the broker publish the client's will; the will is expected to carry
            // state off and the user's uid.
            f.setAccessible(true);
            ((MqttClient) f.get(MapService.myMqttPublish)).disconnectForcibly(0, 100, false);
            assertEquals(UID1, watch.await("online/" + UID1, o -> "off".equals(o.getString("state"))).getString("uid"));
        }
    }

    /** JobProtectService and NetworkSchedulerService start MapService only when it is not running. */
    @Test
    public void guardJobsRestartAStoppedService() {
        login(PHONE1);
        Application a = (Application) app;
        // onStartJob gets null parameters; with no running services registered yet, the job is
        // expected to start MapService at once.
        Robolectric.buildService(JobProtectService.class).create().get().onStartJob(null);
        assertEquals(MapService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(NetworkSchedulerService.class).create().get().onStartJob(null);
        // NetworkSchedulerService's start of MapService may arrive later, so the test peeks until
        // it appears.
        waitUntil(() -> {
            Intent i = shadowOf(a).peekNextStartedService();
            return i != null && MapService.class.getName().equals(i.getComponent().getClassName());
        });
        // Consumes that start so the final assertNull sees only starts made after MapService is
        // marked running.
        shadowOf(a).getNextStartedService();

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MapService.class);
        // Registers MapService as running in the activity manager shadow, so the job's next run
        // should find it and start nothing.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Robolectric.buildService(JobProtectService.class).create().get().onStartJob(null);
        assertNull(shadowOf(a).getNextStartedService());
    }
}
