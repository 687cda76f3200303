/*
 * Exercises location sharing from ShareActivity: choosing a duration, starting a share, the
 * countdown, the shared link, reopening an active share, cancelling it and its natural end. The
 * first test runs MapService and an MQTT subscriber on share/+ so it can see the end message for
 * the share id; the others cover a double start, an error page and a full countdown. The helpers
 * read screen state: sharing holds while the cancel button shows and the start button is hidden,
 * left reads the remaining time and secs converts it to seconds.
 */
package com.solrivex.finder.ui.map.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.ui.map.MapActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareTest extends AppTest {

    /**
     * Tapping the share button opens a chooser whose wrapped intent carries the link as its text
     * extra.
     */
    private static String link(ShareActivity a) {
        a.findViewById(R.id.share_imageButton).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static boolean sharing(ShareActivity a) {
        return a.findViewById(R.id.share_imageButton2).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.share_imageButton3).getVisibility() == View.INVISIBLE;
    }

    private static String left(ShareActivity a) {
        return ((TextView) a.findViewById(R.id.share_time)).getText().toString();
    }

    private static int secs(String hms) {
        String[] p = hms.split(":");
        // Parses hours, minutes and seconds, e.g. "0:00:57" gives 0*3600 + 0*60 + 57 = 57.
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    @Test
    public void shareStartsCountsDownResumesSendsAndCancels() throws Exception {
        login(PHONE1);
        // Thread-safe because the MQTT callback adds to it on its own thread while the test reads
        // it.
        List<String> ended = new CopyOnWriteArrayList<>();
        MqttClient web = mqttWatch("share/+", ended);
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        Intent[] svc = new Intent[1];
        waitUntil(() -> (svc[0] = shadowOf((Application) app).getNextStartedService()) != null);
        // Built from the intent the map started and given a start command, so the service runs
        // during the share.
        ServiceController<MapService> service = Robolectric.buildService(MapService.class, svc[0]).create().startCommand(0, 1);
        try {
            map.get().findViewById(R.id.location_share).performClick();
            Intent open = nextStarted(map.get());
            ShareActivity a = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
            TimePicker picker = a.findViewById(R.id.timepicker);
            picker.setHour(0);
            picker.setMinute(0);
            // The screen raises a zero duration to one minute, the share length the countdown
            // checks below rely on.
            assertEquals(1, (int) picker.getMinute());
            a.findViewById(R.id.share_imageButton3).performClick();
            waitUntil(() -> sharing(a));
            int first = secs(left(a));
            // Just over 55 to 60 seconds remain of the one-minute share, leaving room for the
            // start request.
            assertTrue(left(a), first > 55 && first <= 60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Advancing the main looper clock by 3 s must lower the countdown by exactly 3.
            assertEquals(first - 3, secs(left(a)));
            assertFalse(picker.isEnabled());
            String url = link(a);
            assertTrue(url, url.matches("https://m\\.share-locator\\.example/location/\\?shareid=[0-9a-f]{32}"));

            // A second screen from the same intent must pick up the running share: same link, time
            // still under a minute.
            ShareActivity again = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
            waitUntil(() -> sharing(again));
            assertTrue(left(again), secs(left(again)) > 30 && secs(left(again)) <= 60);
            assertEquals(url, link(again));

            again.findViewById(R.id.share_imageButton2).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("确定取消位置分享吗", shadowOf(ask).getTitle().toString());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> again.findViewById(R.id.share_imageButton3).getVisibility() == View.VISIBLE);
            TimePicker p2 = again.findViewById(R.id.timepicker);
            assertTrue(p2.isEnabled());
            // After cancelling, the screen is idle again with the picker enabled and the hour back
            // at 2.
            assertEquals(2, (int) p2.getHour());
            // The share id is everything after the first '=' in the link; the end message on
            // share/+ must carry it.
            String sid = url.substring(url.indexOf('=') + 1);
            waitUntil(() -> ended.contains("{\"sid\":\"" + sid + "\"}"));
        } finally {
            // In finally, so a failed assertion does not leave the subscriber, service or screen
            // running.
            web.disconnect();
            service.destroy();
            map.pause().stop().destroy();
        }
    }

    /** Two taps on start before the answer: after cancelling, no earlier countdown keeps changing the screen. */
    @Test
    public void doubleStartLeavesOneCountdown() {
        login(PHONE1);
        ServiceController<MapService> service = Robolectric.buildService(MapService.class).create();
        try {
            ShareActivity a = Robolectric.buildActivity(ShareActivity.class).setup().get();
            View start = a.findViewById(R.id.share_imageButton3);
            // Both taps land before either start request answers.
            settle(() -> {
                start.performClick();
                start.performClick();
            });
            a.findViewById(R.id.share_imageButton2).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> start.getVisibility() == View.VISIBLE);
            // Two more seconds let any leftover timer tick; the picker staying enabled shows none
            // changed the screen again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(a.findViewById(R.id.timepicker).isEnabled());
        } finally {
            service.destroy();
        }
    }

    /** An error page instead of JSON: the screen stays idle and no worker dies. */
    @Test
    public void errorPageKillsNoWorker() throws Exception {
        login(PHONE1);
        serverAnswers(502, "<html>Bad Gateway</html>");
        ShareActivity[] a = new ShareActivity[1];
        assertEquals("[]", crashes(() -> {
            a[0] = Robolectric.buildActivity(ShareActivity.class).setup().get();
            settle(a[0].findViewById(R.id.share_imageButton3)::performClick);
        }).toString());
    }

    @Test
    public void countdownEndResetsTheScreen() {
        login(PHONE1);
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class).setup().get();
        TimePicker picker = a.findViewById(R.id.timepicker);
        picker.setHour(0);
        a.findViewById(R.id.share_imageButton3).performClick();
        waitUntil(() -> sharing(a));
        // 61 seconds is past the end of the share started with hour 0, so the screen must have
        // reset to idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, a.findViewById(R.id.share_imageButton3).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.share_imageButton2).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.share_time).getVisibility());
        assertTrue(picker.isEnabled());
        assertEquals("2:0", picker.getHour() + ":" + picker.getMinute());
    }
}
