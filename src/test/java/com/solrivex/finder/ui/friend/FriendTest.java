/*
 * Drives the friends screens against the test server: the list built from each friend's last
 * published location, and the info screen's dial, rename, battery-reminder switch, reminder and
 * delete actions, plus failure and logged-out cases. The @Before method makes PHONE1's user a
 * friend of u1002 under a remark and publishes that friend's location, so each test starts with
 * one friend row. rowClick waits for that row, clicks it and returns the intent it started, which
 * infoIntent and the tests pass to Robolectric to build FriendInfoActivity.
 */
package com.solrivex.finder.ui.friend;

import static com.solrivex.finder.utils.OkHttpHelper.getCookieActivity;
import static com.solrivex.finder.utils.OkHttpHelper.postCookieActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.qr.QrScanActivity;
import com.solrivex.finder.ui.remind.RemindFriendActivity;
import com.solrivex.finder.ui.setting.EditInfoActivity;
import com.solrivex.finder.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendTest extends AppTest {

    @Before
    public void friend() throws Exception {
        // The own position is static, so it is set before any screen computes distances; the
        // friend at 39.91 is 0.01 degrees of latitude away, about 1.1 km, the distance the first
        // test expects.
        MyLatLng.latLng = new LatLng(39.90, 116.40);
        // Cleared because it is static and an earlier test may have left a name in it.
        MyLatLng.friendName = "";
        login(PHONE1);
        // The remark given here is the name the rows and the info screen are expected to show.
        postCookieActivity("/relation/create", "{\"fuuid\":\"u1002\",\"remark\":\"老李\",\"type\":1}");
        publishLocation(UID2, 39.91, 116.40, "北京市");
    }

    private static Intent rowClick(RefreshListView list, String city) {
        // Requiring exactly one row naming the city keeps the click off a list still showing an
        // older location.
        waitUntil(() -> rows(list).size() == 1 && rows(list).get(0).contains(city));
        // Position and id 1 pick the single friend row the wait has just confirmed.
        list.performItemClick(null, 1, 1);
        // The intent comes from the activity that owns the list, so callers can assert on it or
        // build the next screen from it.
        return nextStarted((android.app.Activity) list.getContext());
    }

    private static Intent infoIntent() {
        return rowClick(Robolectric.buildActivity(FriendActivity.class).setup().get().findViewById(R.id.friendactivity_listview), "北京市");
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String batteryReminder() {
        try {
            return postCookieActivity("/remind/info", "{\"fuuid\":\"u1002\"}");
        } catch (java.io.IOException e) {
            // Wrapped so a failed request fails the test without callers declaring the checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks as a user does and lets the request it starts finish and its result land, before the next click.
     * The switch's handler reads a shared field, so a click made while the last answer is still on its way can be undone by it.
     */
    private static void clickAndSettle(android.view.View v) {
        settle(v::performClick);
    }

    @Test
    public void friendsListShowsLocationsRefreshesScansAndOpensInfo() throws Exception {
        // Reaches the list as a user does: the notifications tab, then its friend entry, whose
        // started intent builds FriendActivity.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        ((BottomNavigationView) map.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        waitUntil(() -> map.findViewById(R.id.friend_layout) != null);
        map.findViewById(R.id.friend_layout).performClick();
        FriendActivity fa = Robolectric.buildActivity(FriendActivity.class, nextStarted(map)).setup().get();
        RefreshListView list = fa.findViewById(R.id.friendactivity_listview);
        // Row text joins remark, city with the fix's age, and distance from MyLatLng.latLng.
        waitUntil(() -> rows(list).toString().equals("[老李 | 北京市 刚刚 | 1.1公里]"));

        // Moving the friend onto the own position (39.90, 116.40) makes the distance 0 m after the
        // pull refresh.
        publishLocation(UID2, 39.90, 116.40, "天津市");
        pull(list);
        waitUntil(() -> rows(list).toString().equals("[老李 | 天津市 刚刚 | 0米]"));

        fa.onOptionsItemSelected(shadowOf(fa).getOptionsMenu().getItem(0));
        assertEquals(QrScanActivity.class.getName(), nextStarted(fa).getComponent().getClassName());

        Intent info = rowClick(list, "天津市");
        assertEquals(FriendInfoActivity.class.getName(), info.getComponent().getClassName());
        // Extras carry the location as strings, so 39.90 arrives as 39.9.
        assertEquals("u1002 老李 39.9 天津市某路1号", info.getStringExtra("uuid") + " " + info.getStringExtra("name") + " "
                + info.getStringExtra("lat") + " " + info.getStringExtra("poi"));
    }

    @Test
    public void aLongFriendListLoadsWithoutAnyThreadCrashing() throws Exception {
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            // The first of the 100 entries gets no leading comma, so the array stays valid JSON.
            d.append(i == 0 ? "" : ",").append("{\"fuuid\":\"f" + i + "\",\"uid\":\"f" + i + "\",\"remark\":\"友" + i
                    + "\",\"lat\":\"39.9\",\"lng\":\"116.4\",\"address\":\"北京市\",\"time\":\"" + System.currentTimeMillis() + "\"}");
        }
        serverAnswers(200, "{\"code\":\"200\",\"data\":[" + d + "]}");
        // An empty list from crashes means no thread threw while the screen loaded all 100 rows.
        assertEquals("[]", crashes(() -> Robolectric.buildActivity(FriendActivity.class).setup()).toString());
    }

    @Test
    public void friendInfoDialsRenamesSwitchesBatteryOpensRemindersAndDeletes() throws Exception {
        // A reminder at 15 percent exists before the screen opens, so its text must show 15 and
        // the switch start on.
        postCookieActivity("/remind/add", "{\"fuuid\":\"u1002\",\"fname\":\"老李\",\"title\":\"好友电量提醒\",\"type\":2,\"battery\":15,\"minBattery\":5}");
        ActivityController<FriendInfoActivity> c = Robolectric.buildActivity(FriendInfoActivity.class, infoIntent()).setup();
        FriendInfoActivity a = c.get();
        TextView phone = a.findViewById(R.id.info__phone), battery = a.findViewById(R.id.info_battery);
        Switch sw = a.findViewById(R.id.info_switch);
        waitUntil(() -> PHONE2.equals(phone.getText().toString()) && battery.getText().toString().equals("好友电量低于15%提醒"));
        assertTrue(sw.isChecked());

        a.findViewById(R.id.info_layout_phone).performClick();
        Intent dial = nextStarted(a);
        assertEquals(Intent.ACTION_DIAL + " tel:" + PHONE2, dial.getAction() + " " + dial.getDataString());

        a.findViewById(R.id.info_layout_name).performClick();
        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class, nextStarted(a)).setup().get();
        ((EditText) edit.findViewById(R.id.edit_info_value)).setText("小李");
        edit.findViewById(R.id.edit_info_save).performClick();
        waitUntil(edit::isFinishing);
        // Pausing and resuming the info screen, as when the user returns from editing, must make
        // it show the saved name.
        c.pause().stop().restart().resume();
        assertEquals("小李", ((TextView) a.findViewById(R.id.info__name)).getText().toString());
        assertTrue(getCookieActivity("/relation/members").contains("小李"));

        clickAndSettle(sw);
        // Turning the switch off marks the server reminder deleted; turning it on again restores
        // it.
        assertTrue(batteryReminder().contains("\"deleted\":true") && !sw.isChecked());
        clickAndSettle(sw);
        assertTrue(batteryReminder().contains("\"deleted\":false") && sw.isChecked());

        a.findViewById(R.id.info_layout_remind).performClick();
        Intent remind = nextStarted(a);
        assertEquals(RemindFriendActivity.class.getName(), remind.getComponent().getClassName());
        assertEquals(UID2, remind.getStringExtra("uuid"));

        a.findViewById(R.id.info_layout_deleted).performClick();
        settle(FriendTest::yes);
        assertTrue(a.isFinishing());
        assertEquals("删除好友成功", ShadowToast.getTextOfLatestToast());
        assertFalse(getCookieActivity("/relation/members").contains(UID2));
    }

    @Test
    public void aReminderSwitchedOnAndOffAgainIsClosedOnTheServer() throws Exception {
        FriendInfoActivity[] a = new FriendInfoActivity[1];
        // Opened inside settle so the first loads finish before the switch is touched; with no
        // reminder created here the switch goes on, then off.
        settle(() -> a[0] = Robolectric.buildActivity(FriendInfoActivity.class, infoIntent()).setup().get());
        Switch sw = a[0].findViewById(R.id.info_switch);
        clickAndSettle(sw);
        clickAndSettle(sw);
        assertTrue(batteryReminder().contains("\"deleted\":true") && !sw.isChecked());
    }

    @Test
    public void deletingAFriendTheServerNoLongerHasShowsFailureAndStays() throws Exception {
        FriendInfoActivity a = Robolectric.buildActivity(FriendInfoActivity.class, infoIntent()).setup().get();
        // Removing the relation on the server first makes the screen's own delete fail, so it must
        // report failure and stay open.
        postCookieActivity("/relation/delete", "{\"fuuid\":\"u1002\"}");
        a.findViewById(R.id.info_layout_deleted).performClick();
        yes();
        waitUntil(() -> "好友删除失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void loggedOutUserGetsTheDialogThatClosesTheList() {
        // With the login flag cleared, the list opens a dialog whose positive button must close
        // it.
        UserInfo.setMyLoginPass(app, false);
        FriendActivity fa = Robolectric.buildActivity(FriendActivity.class).setup().get();
        yes();
        waitUntil(fa::isFinishing);
    }
}
