/*
 * Robolectric tests for the message centre (MessageActivity), the detail screen (MessageDetail)
 * and MapService's handling of messages pushed over MQTT on the topic message/<uid>. A friend
 * request posted as user 2 becomes a message for user 1. The tests open it from the centre, and
 * accepting or rejecting it in the detail screen publishes a reply on the requester's topic.
 * Pushed messages are checked from alarm to notification to the centre. Load failures are checked
 * for a lost session, an unreachable network and a refusing server. The MapService controller is
 * kept in a field so the teardown can destroy it.
 */
package com.solrivex.finder.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.service.MqttWatch;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends AppTest {
    /**
     * Set only by tests that need pushed messages delivered; stays null otherwise.
     */
    private ServiceController<MapService> service;

    @After
    public void stopService() {
        // Destroying the service keeps it from running on into the next test.
        if (service != null) service.destroy();
    }

    /** u1002 asks u1001 to be friends: a type-3 message to u1001. */
    private void requestFromUser2() throws Exception {
        login(PHONE2);
        OkHttpHelper.postCookieActivity("/relation/createv2", "{\"fuuid\":\"" + UID1 + "\",\"remark\":\"张三\",\"type\":1}");
    }

    private static MessageEntity row(RefreshListView list, int position) {
        // Position 0 is not a message, so callers read messages from position 1.
        return (MessageEntity) list.getItemAtPosition(position);
    }

    /** Opens the first message of the centre as a tap does and returns the detail screen. */
    private ActivityController<MessageDetail> openFirst() {
        ActivityController<MessageActivity> centre = Robolectric.buildActivity(MessageActivity.class).setup();
        RefreshListView list = centre.get().findViewById(R.id.messageactivity_listview);
        // The adapter's count includes the non-message row at position 0, so a count above 1 means
        // at least one message is loaded.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Position 1 is the first message, opened as a tap would open it.
        list.performItemClick(null, 1, 0);
        return Robolectric.buildActivity(MessageDetail.class, nextStarted(centre.get())).setup();
    }

    /** A pushed message for "all" devices becomes an alarm, then a notification that opens the centre. */
    @Test
    public void pushedMessageBecomesNotification() throws Exception {
        login(PHONE1);
        service = Robolectric.buildService(MapService.class).create();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        long now = System.currentTimeMillis();
        try (MqttWatch server = new MqttWatch()) {
            // Publishing repeats until an alarm is scheduled. The ios message has a 0 interval, so
            // had it been scheduled it would be the next alarm; the title check below shows only
            // the all-devices message was scheduled.
            server.publishUntil(() -> alarms.peekNextScheduledAlarm() != null, "message/" + UID1,
                    "{\"title\":\"iOS\",\"content\":\"x\",\"device\":\"ios\",\"timeInterval\":0}",
                    "{\"title\":\"好友提醒\",\"content\":\"您的好友李四离开了区域：家\",\"device\":\"all\",\"timeInterval\":90}");
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("好友提醒", shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"));
        // timeInterval is in seconds: 90 gives a trigger at least 90000 ms after the time taken
        // before publishing.
        assertTrue(alarm.triggerAtTime >= now + 90000);
        // Firing runs the alarm's pending intent; the notification is posted later, so it is
        // awaited.
        alarms.fireAlarm(alarm);
        waitUntil(() -> posted("好友提醒") != null);
        Notification n = posted("好友提醒");
        assertEquals("您的好友李四离开了区域：家", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Sending the notification's content intent must start the centre.
        n.contentIntent.send();
        assertEquals(MessageActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A later message gets its own alarm extras and notification, not the first message's again.
        try (MqttWatch server = new MqttWatch()) {
            // The title check keeps the already fired first alarm from satisfying the wait.
            server.publishUntil(() -> alarms.peekNextScheduledAlarm() != null && "电量提醒".equals(
                    shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("title")),
                    "message/" + UID1, "{\"title\":\"电量提醒\",\"content\":\"李四的电量低于20%\",\"device\":\"all\",\"timeInterval\":0}");
        }
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitUntil(() -> posted("电量提醒") != null);
        assertEquals("李四的电量低于20%", posted("电量提醒").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    /** The posted notification with this title, or null. */
    private Notification posted(String title) {
        // Returns the first posted notification whose title matches exactly.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /** The centre lists messages (unread icon), reloads on pull, opens the detail with the entry's extras. */
    @Test
    public void centreListsRefreshesAndOpens() throws Exception {
        // User 2 sends the request; logging back in as user 1 makes the centre load the
        // recipient's messages.
        requestFromUser2();
        login(PHONE1);
        ActivityController<MessageActivity> c = Robolectric.buildActivity(MessageActivity.class).setup();
        RefreshListView list = c.get().findViewById(R.id.messageactivity_listview);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("好友申请", row(list, 1).getTitle());
        // A new request shows the read drawable; after it is handled, the same row shows read01,
        // as the accept test checks.
        assertEquals(R.drawable.read, row(list, 1).getImage());

        // A second request makes two messages, so the pull must grow the count from 2 to 3.
        requestFromUser2();
        login(PHONE1);
        // The reloaded list reaches the adapter only on the main thread.
        whileMainWaits(() -> pull(list));
        assertEquals(2, list.getAdapter().getCount());
        waitUntil(() -> list.getAdapter().getCount() == 3);

        // The detail intent carries the entry's uuid, sender, recipient, type 3 and state 0; the
        // defaults passed to the getters differ from these values, so missing extras fail.
        list.performItemClick(null, 1, 0);
        Intent open = nextStarted(c.get());
        assertEquals(MessageDetail.class.getName(), open.getComponent().getClassName());
        assertEquals(row(list, 1).getUuid(), open.getStringExtra("uuid"));
        assertEquals(UID2, open.getStringExtra("fromUser"));
        assertEquals(UID1, open.getStringExtra("toUser"));
        assertEquals(3, open.getIntExtra("type", 0));
        assertEquals(0, open.getIntExtra("state", 1));
    }

    /** A session the server no longer knows: the centre says the load failed. */
    @Test
    public void centreReportsAFailedLoad() {
        // A cookie the server does not know makes the first load fail with a toast.
        UserInfo.setCookie(app, "session=gone");
        Robolectric.buildActivity(MessageActivity.class).setup();
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void centreSaysSoWhenTheNetworkIsDown() {
        login(PHONE1);
        serverUnreachable();
        Robolectric.buildActivity(MessageActivity.class).setup();
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A pull the server refuses says so and folds the refresh header away. */
    @Test
    public void centrePullThatFailsEndsTheRefresh() throws Exception {
        requestFromUser2();
        login(PHONE1);
        RefreshListView list = Robolectric.buildActivity(MessageActivity.class).setup().get().findViewById(R.id.messageactivity_listview);
        waitUntil(() -> list.getAdapter() != null);
        // The HTTP status is 200, but the body's own code is 500; the pull must still count as a
        // failure.
        serverAnswers(200, "{\"code\":\"500\",\"message\":\"x\"}");
        pullFails(list);
    }

    /** The detail shows the request, marks it read; accepting tells the requester, who now has the friend. */
    @Test
    public void acceptingARequestMakesFriends() throws Exception {
        MyConfig.review = true;
        requestFromUser2();
        login(PHONE1);
        service = Robolectric.buildService(MapService.class).create();
        // The requester's topic is watched before the accept tap, so the reply published by that
        // tap can be received.
        try (MqttWatch requester = new MqttWatch("message/" + UID2)) {
            ActivityController<MessageDetail> d = openFirst();
            View accept = d.get().findViewById(R.id.message_detail_button2);
            waitUntil(() -> accept.getVisibility() == View.VISIBLE);
            assertEquals("好友申请", ((TextView) d.get().findViewById(R.id.message_detail_title)).getText().toString());
            assertEquals("(来自:李四)", ((TextView) d.get().findViewById(R.id.message_detail_fromUser)).getText().toString());
            accept.performClick();
            waitUntil(() -> d.get().isFinishing());
            // The first message on the requester's topic must say the request was accepted.
            assertTrue(requester.await("message/" + UID2, o -> true).getString("content").contains("已通过"));
        }
        ActivityController<MessageActivity> centre = Robolectric.buildActivity(MessageActivity.class).setup();
        RefreshListView list = centre.get().findViewById(R.id.messageactivity_listview);
        // The centre now shows the handled request with the read01 drawable.
        waitUntil(() -> list.getAdapter() != null && row(list, 1).getImage() == R.drawable.read01);
        login(PHONE2);
        // User 2's friend list now includes user 1.
        assertTrue(OkHttpHelper.getCookieActivity("/relation/allmembersv2").contains(UID1));
    }

    /** Rejecting tells the requester and makes no friends; the request then shows as refused. */
    @Test
    public void rejectingARequestIsFinal() throws Exception {
        requestFromUser2();
        login(PHONE1);
        service = Robolectric.buildService(MapService.class).create();
        try (MqttWatch requester = new MqttWatch("message/" + UID2)) {
            ActivityController<MessageDetail> d = openFirst();
            View reject = d.get().findViewById(R.id.message_detail_button);
            waitUntil(() -> reject.getVisibility() == View.VISIBLE);
            reject.performClick();
            waitUntil(() -> d.get().isFinishing());
            // The first message on the requester's topic must say the request was refused.
            assertTrue(requester.await("message/" + UID2, o -> true).getString("content").contains("已拒绝"));
        }
        // Opening the request again shows 已拒绝 and no visible reject button.
        ActivityController<MessageDetail> again = openFirst();
        TextView remind = again.get().findViewById(R.id.message_detail_remind);
        waitUntil(() -> "已拒绝".equals(remind.getText().toString()));
        assertFalse(again.get().findViewById(R.id.message_detail_button).getVisibility() == View.VISIBLE);
        login(PHONE2);
        // User 2's relation list has no entry for user 1 after the refusal.
        assertFalse(OkHttpHelper.getCookieActivity("/relation/allmembers").contains(UID1));
    }
}
