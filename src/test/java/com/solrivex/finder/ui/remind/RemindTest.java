/*
 * Exercises location reminders: listing, deleting and adding them from the Me tab and from a
 * friend's page. The reminder point is chosen on the map from start extras, a location update, a
 * search, a map tap or a camera move. The owner is notified once a friend enters the area.
 * Friendships and reminders are set up by posting straight to the server with the logged-in
 * cookie, and saved reminders are read back the same way. Later tests cover failed saves, loads
 * and deletes, and check that refreshing a list never clears its data off the main thread.
 */
package com.solrivex.finder.ui.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.SharedGeocoder;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.ui.friend.FriendActivity;
import com.solrivex.finder.ui.friend.FriendInfoActivity;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemindTest extends AppTest {
    /**
     * The point used as a preset reminder place and as the base of the friend's reported
     * positions.
     */
    static final double LAT = 39.9087, LNG = 116.3975;

    private void befriend(String uid, String name) throws Exception {
        // The static helper is given the application as its context before each direct call.
        OkHttpHelper.mContext = app;
        OkHttpHelper.postCookieActivity("/relation/create", "{\"fuuid\":\"" + uid + "\",\"remark\":\"" + name + "\",\"type\":1}");
    }

    private void remind(String uid, String name, String poi) throws Exception {
        OkHttpHelper.mContext = app;
        // Saves a reminder for the friend at a fixed point with radius 500 and type 1, so lists
        // have a row to show without going through the add screen.
        OkHttpHelper.postCookieActivity("/remind/add", "{\"fuuid\":\"" + uid + "\",\"fname\":\"" + name
                + "\",\"title\":\"进入和离开区域提醒\",\"type\":1,\"poitName\":\"" + poi + "\",\"poitLat\":39.9,\"poitLng\":116.4,\"radius\":500}");
    }

    private JSONObject saved(String uid) throws Exception {
        OkHttpHelper.mContext = app;
        // Returns the first reminder the server lists for the friend; with none, getJSONObject(0)
        // fails, so callers use it only after a save.
        return JSON.parseObject(OkHttpHelper.postCookieActivity("/remind/friend", "{\"fuuid\":\"" + uid + "\"}")).getJSONArray("data").getJSONObject(0);
    }

    static Intent extras(Intent i, String uid, String name, String poi, String lat, String lng) {
        // Latitude and longitude travel as strings. Passing null for poi, lat and lng opens the
        // add screen without a preset point.
        return i.putExtra("uuid", uid).putExtra("name", name).putExtra("poi", poi).putExtra("lat", lat).putExtra("lng", lng);
    }

    /**
     * Selects an options item by title through onOptionsItemSelected, the same handler a tap
     * reaches; an unknown title fails the test.
     */
    static void menu(Activity a, String title) {
        Menu m = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (title.equals(item.getTitle())) {
                a.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static int rowCount(ListView lv) {
        // The adapter's count includes header views, so they are subtracted: a count of 2 with one
        // header gives 1 row. A list with no adapter yet counts as having no rows.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount();
    }

    static String text(ListView lv, int row, int id) {
        // Builds a fresh row view from the adapter at the header-shifted position instead of
        // reading an on-screen child, so it works before any layout pass.
        return ((TextView) lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv).findViewById(id)).getText().toString();
    }

    static void tapAndConfirm(ListView lv, int row) {
        int pos = row + lv.getHeaderViewsCount();
        // Clicking a row asks for confirmation. The dialog title must start with "确定删除 好友"
        // (confirm deleting friend), and its positive button performs the delete.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getTitle().toString().startsWith("确定删除 好友"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static Address address(String line, String feature, double lat, double lng) {
        Address a = new Address(Locale.CHINA);
        a.setAddressLine(0, line);
        a.setFeatureName(feature);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    static void geocoder(Context app, Address... answers) {
        // Copies the answers into a mutable list before handing them to the shadow geocoder;
        // reverse lookups made after this get these addresses.
        shadowOf(SharedGeocoder.get(app)).setFromLocation(new ArrayList<>(List.of(answers)));
    }

    @Test
    public void meTabRemindersListDeleteAndAdd() throws Exception {
        login(PHONE1);
        befriend(UID2, "李四");
        remind(UID2, "李四", "天安门");
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // The map activity is torn down in finally, so a failing assertion does not leave it
        // running into the next test.
        try {
            map.get().findViewById(R.id.navigation_notifications).performClick();
            // The Me tab's views exist only after the tab switch settles, so the test waits before
            // clicking.
            waitUntil(() -> map.get().findViewById(R.id.remind_layout) != null);
            map.get().findViewById(R.id.remind_layout).performClick();
            RemindAllActivity a = Robolectric.buildActivity(RemindAllActivity.class, nextStarted(map.get())).setup().get();
            ListView lv = a.findViewById(R.id.remindAll_listview);
            waitUntil(() -> rowCount(lv) == 1);
            assertEquals("好友李四进入和离开区域提醒", text(lv, 0, R.id.remind_list_title));
            assertEquals("区域：天安门", text(lv, 0, R.id.remind_list_subTitle));
            // The creation date is shown as "创建日期：" followed by a four-digit year, a two-digit
            // month and a two-digit day, joined by hyphens.
            assertTrue(text(lv, 0, R.id.remind_list_createTime).matches("创建日期：\\d{4}-\\d\\d-\\d\\d"));
            tapAndConfirm(lv, 0);
            waitUntil(() -> rowCount(lv) == 0);
            menu(a, "添加");
            // Adding from the full list starts by choosing a friend, so the add item opens
            // FriendActivity.
            assertEquals(FriendActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        } finally {
            map.pause().stop().destroy();
        }
    }

    @Test
    public void friendRemindersListDeleteAndAddAtLastPlace() throws Exception {
        login(PHONE1);
        befriend(UID2, "李四");
        befriend("u1003", "王五");
        remind(UID2, "李四", "天安门");
        remind("u1003", "王五", "故宫");
        // The extras carry the friend's last known place: an address and 39.9087, 116.3975 as
        // strings.
        FriendInfoActivity f = Robolectric.buildActivity(FriendInfoActivity.class,
                extras(new Intent(app, FriendInfoActivity.class), UID2, "李四", "北京市东城区东长安街", "39.9087", "116.3975")).setup().get();
        f.findViewById(R.id.info_layout_remind).performClick();
        RemindFriendActivity r = Robolectric.buildActivity(RemindFriendActivity.class, nextStarted(f)).setup().get();
        ListView lv = r.findViewById(R.id.remindFriend_listview);
        // Two friends have reminders, but the friend screen must show one row: only the reminders
        // of the friend it was opened for.
        waitUntil(() -> rowCount(lv) == 1);
        assertEquals("好友李四进入和离开区域提醒", text(lv, 0, R.id.remind_list_title));
        assertEquals("区域：天安门", text(lv, 0, R.id.remind_list_subTitle));
        tapAndConfirm(lv, 0);
        waitUntil(() -> rowCount(lv) == 0);
        menu(r, "添加");
        Intent add = nextStarted(r);
        assertEquals(RemindAddActivity.class.getName(), add.getComponent().getClassName());
        // The add item passes the friend's id, name and last place on unchanged, so the new
        // reminder starts at that place.
        assertEquals(UID2 + " 李四 北京市东城区东长安街 39.9087 116.3975", add.getStringExtra("uuid") + " " + add.getStringExtra("name")
                + " " + add.getStringExtra("poi") + " " + add.getStringExtra("lat") + " " + add.getStringExtra("lng"));
    }

    private static String fix(double lat, double lng) {
        // Builds a position message as the friend's phone would publish it, with coordinates,
        // battery and the current time in milliseconds, all as strings.
        return "{\"uid\":\"" + UID2 + "\",\"lng\":\"" + lng + "\",\"lat\":\"" + lat + "\",\"battery\":\"80\",\"time\":\"" + System.currentTimeMillis() + "\"}";
    }

    @Test
    public void addAreaReminderThenFriendEnteringNotifiesOwner() throws Exception {
        login(PHONE1);
        befriend(UID2, "李四");
        List<String> online = new CopyOnWriteArrayList<>();
        // Listening on the owner's online topic shows when the started service has connected; its
        // "state":"on" message is awaited before anything is published.
        MqttClient friendPhone = mqttWatch("online/" + UID1, online);
        ServiceController<MapService> service = Robolectric.buildService(MapService.class).create().startCommand(0, 1);
        try {
            waitUntil(() -> online.stream().anyMatch(m -> m.contains("\"state\":\"on\"")));
            RemindAddActivity a = Robolectric.buildActivity(RemindAddActivity.class,
                    extras(new Intent(app, RemindAddActivity.class), UID2, "李四", "天安门", "" + LAT, "" + LNG)).setup().get();
            AMap map = ((MapView) a.findViewById(R.id.mapRemind)).getMap();
            waitUntil(() -> map.getMarkers().size() == 1);
            // With a preset point, the single marker sits on it and takes the poi extra as its
            // title.
            assertEquals(new LatLng(LAT, LNG), map.getMarkers().get(0).getPosition());
            assertEquals("天安门", map.getMarkers().get(0).getTitle());
            menu(a, "确定");
            waitUntil(a::isFinishing);
            JSONObject r = saved(UID2);
            // The saved reminder holds the preset name and point and radius 500, a value the
            // screen used without the user choosing one.
            assertEquals("天安门 " + LAT + " " + LNG + " 500", r.getString("poitName") + " " + r.getDouble("poitLat") + " " + r.getDouble("poitLng") + " " + r.getString("radius"));

            // The first position is 0.05 degrees of latitude north, about 5.6 km away and well
            // outside the 500 m radius. The second is 0.001 degrees, about 111 m away and inside
            // it, so the pair describes an entry into the area.
            friendPhone.publish("finder/" + UID2, fix(LAT + 0.05, LNG).getBytes(), 0, false);
            friendPhone.publish("finder/" + UID2, fix(LAT + 0.001, LNG).getBytes(), 0, false);
            AlarmManager am = app.getSystemService(AlarmManager.class);
            // The alert comes through an alarm the service schedules; the test waits for the alarm
            // and fires it instead of waiting for its time.
            waitUntil(() -> shadowOf(am).peekNextScheduledAlarm() != null);
            shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // The one-element array lets the lambda hand back the matching notification, since a
            // lambda cannot assign a local variable.
            Notification[] got = new Notification[1];
            waitUntil(() -> shadowOf(nm).getAllNotifications().stream()
                    .filter(n -> "进入和离开区域提醒".equals(n.extras.getString(Notification.EXTRA_TITLE))).peek(n -> got[0] = n).count() > 0);
            // The big text names the friend and the area as it was saved.
            assertEquals("您的好友李四进入了区域：天安门", got[0].extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        } finally {
            // Disconnecting the watcher and destroying the service in finally keeps both from
            // outliving the test.
            friendPhone.disconnect();
            service.destroy();
        }
    }

    @Test
    public void withoutPointTheFirstFixIsTaken() {
        login(PHONE1);
        // Location permission is granted first so the screen can get a position; the queued
        // address supplies the marker title.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        geocoder(app, address("北京市海淀区中关村大街1号", "中关村", 39.98, 116.31));
        RemindAddActivity a = Robolectric.buildActivity(RemindAddActivity.class,
                extras(new Intent(app, RemindAddActivity.class), UID2, "李四", null, null, null)).setup().get();
        AMap map = ((MapView) a.findViewById(R.id.mapRemind)).getMap();
        // No point in the extras means no marker until a location arrives.
        assertTrue(map.getMarkers().isEmpty());
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(39.98);
        loc.setLongitude(116.31);
        loc.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
        waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals(new LatLng(39.98, 116.31), map.getMarkers().get(0).getPosition());
        // The title is the geocoder's address line, not its feature name.
        assertEquals("北京市海淀区中关村大街1号", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void searchMapTapAndCameraMoveRepositionAndRename() throws Exception {
        login(PHONE1);
        befriend(UID2, "李四");
        RemindAddActivity a = Robolectric.buildActivity(RemindAddActivity.class,
                extras(new Intent(app, RemindAddActivity.class), UID2, "李四", "天安门", "" + LAT, "" + LNG)).setup().get();
        AMap map = ((MapView) a.findViewById(R.id.mapRemind)).getMap();
        waitUntil(() -> map.getMarkers().size() == 1);
        // The test keeps this marker, and each later step must move and rename it rather than add
        // another.
        Marker m = map.getMarkers().get(0);

        geocoder(app, address("北京市东城区景山前街4号", "故宫博物院", 39.9163, 116.3972));
        ((EditText) a.findViewById(R.id.input_edittext)).setText("故宫");
        // Typing into the search field changes the search button's label to "取消" (cancel).
        assertEquals("取消", ((TextView) a.findViewById(R.id.btn_search)).getText().toString());
        ListView lv = a.findViewById(R.id.poi_listview);
        waitUntil(() -> rowCount(lv) == 1);
        // Search rows show the address's feature name.
        assertEquals("故宫博物院", text(lv, 0, R.id.remind_title));
        int pos = lv.getHeaderViewsCount();
        // Clicks the first data row, past the header; a null view is enough for the listener.
        lv.performItemClick(null, pos, pos);
        // Picking a result moves the marker at once, while the title comes later from a reverse
        // lookup of that place, hence the wait.
        assertEquals(new LatLng(39.9163, 116.3972), m.getPosition());
        waitUntil(() -> "北京市东城区景山前街4号".equals(m.getTitle()));

        // Coordinates 0,0 and no feature name show that the marker position comes from the tap,
        // and only the address line is used as the title.
        geocoder(app, address("北京市西城区西长安街", null, 0, 0));
        map.getOnMapClickListener().onMapClick(new LatLng(39.907, 116.38));
        // A map tap hides the search result panel.
        assertEquals(View.GONE, a.findViewById(R.id.poi_detail).getVisibility());
        assertEquals(new LatLng(39.907, 116.38), m.getPosition());
        waitUntil(() -> "北京市西城区西长安街".equals(m.getTitle()));

        geocoder(app, address("北京市东城区王府井大街", null, 0, 0));
        // A finished camera move carries the marker to the camera target.
        map.getOnCameraChangeListener().onCameraChangeFinish(new CameraPosition(new LatLng(39.914, 116.41), 15f));
        assertEquals(new LatLng(39.914, 116.41), m.getPosition());
        waitUntil(() -> "北京市东城区王府井大街".equals(m.getTitle()));
        menu(a, "确定");
        waitUntil(a::isFinishing);
        JSONObject r = saved(UID2);
        // The saved point is the last placement, the camera target, with its looked-up address
        // line as the name.
        assertEquals("北京市东城区王府井大街 39.914 116.41", r.getString("poitName") + " " + r.getDouble("poitLat") + " " + r.getDouble("poitLng"));
    }

    @Test
    public void withoutPointACameraMoveWaitsAndAMapTapPlacesIt() {
        login(PHONE1);
        geocoder(app, address("北京市西城区西长安街", null, 0, 0));
        RemindAddActivity a = Robolectric.buildActivity(RemindAddActivity.class,
                extras(new Intent(app, RemindAddActivity.class), UID2, "李四", null, null, null)).setup().get();
        AMap map = ((MapView) a.findViewById(R.id.mapRemind)).getMap();
        map.getOnCameraChangeListener().onCameraChangeFinish(new CameraPosition(new LatLng(39.914, 116.41), 15f));
        // With no marker yet, a camera move does not place one; only the tap that follows does.
        assertTrue(map.getMarkers().isEmpty());
        map.getOnMapClickListener().onMapClick(new LatLng(39.907, 116.38));
        waitUntil(() -> map.getMarkers().size() == 1 && "北京市西城区西长安街".equals(map.getMarkers().get(0).getTitle()));
        assertEquals(new LatLng(39.907, 116.38), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void theMarkerOutlastsAStop() {
        login(PHONE1);
        ActivityController<RemindAddActivity> c = Robolectric.buildActivity(RemindAddActivity.class,
                extras(new Intent(app, RemindAddActivity.class), UID2, "李四", "天安门", "" + LAT, "" + LNG)).setup();
        AMap map = ((MapView) c.get().findViewById(R.id.mapRemind)).getMap();
        // A full pause, stop, restart, start and resume must leave exactly one marker, neither
        // losing it nor adding a second.
        c.pause().stop().restart().start().resume();
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void failedSaveShowsToastAndStays() throws Exception {
        login(PHONE1);
        RemindAddActivity a = Robolectric.buildActivity(RemindAddActivity.class,
                extras(new Intent(app, RemindAddActivity.class), "u1003", "王五", "天安门", "" + LAT, "" + LNG)).setup().get();
        menu(a, "确定");
        waitUntil(() -> "添加位置提醒失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // Clearing toasts keeps the second wait from passing on the first failure's message.
        ShadowToast.reset();
        // The second attempt fails another way, with a 502 HTML page instead of a refusal from the
        // server.
        serverAnswers(502, "<html>Bad Gateway</html>");
        menu(a, "确定");
        waitUntil(() -> "添加位置提醒失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void listFailsToLoadOrToDelete() throws Exception {
        login(PHONE1);
        befriend(UID2, "李四");
        remind(UID2, "李四", "天安门");
        RemindAllActivity a = Robolectric.buildActivity(RemindAllActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.remindAll_listview);
        waitUntil(() -> rowCount(lv) == 1);
        // Replacing the stored cookie makes later requests unauthenticated, so the delete and then
        // the refresh each fail with their own toast.
        UserInfo.setCookie(app, "session=expired");
        tapAndConfirm(lv, 0);
        waitUntil(() -> "删除位置提醒失败".equals(ShadowToast.getTextOfLatestToast()));
        a.onRefresh();
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens all reminders or 李四's; a given list stands in for the one the screen's adapter shows. */
    private RefreshListView reminders(Class<? extends Activity> type, ArrayList<RemindEntity> shown) throws Exception {
        // Only create runs before the field swap, so the screen's list object is replaced before
        // start loads any data.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, extras(new Intent(app, type), UID2, "李四", null, null, null)).create();
        if (shown != null) {
            // Requires a field named remindList on the activity class itself; a missing field
            // throws NoSuchFieldException.
            Field f = type.getDeclaredField("remindList");
            f.setAccessible(true);
            f.set(c.get(), shown);
        }
        // The rest of the lifecycle is run by hand after the swap, ending visible so the list view
        // is attached.
        c.start().postCreate(null).resume().visible();
        return c.get().findViewById(type == RemindAllActivity.class ? R.id.remindAll_listview : R.id.remindFriend_listview);
    }

    @Test
    public void listsChangeOnlyOnTheMainThread() throws Exception {
        login(PHONE1);
        befriend(UID2, "李四");
        remind(UID2, "李四", "天安门");
        for (Class<? extends Activity> type : List.of(RemindAllActivity.class, RemindFriendActivity.class)) {
            List<String> offMain = new CopyOnWriteArrayList<>();
            // This list records the thread name whenever clear runs off the main looper, then
            // clears as usual.
            RefreshListView lv = reminders(type, new ArrayList<RemindEntity>() {
                @Override
                public void clear() {
                    if (Looper.myLooper() != Looper.getMainLooper()) offMain.add(Thread.currentThread().getName());
                    super.clear();
                }
            });
            waitUntil(() -> rowCount(lv) == 1);
            pull(lv);
            // After the refreshed load the row must be back and no clear may have run on another
            // thread; the class name labels a failing pass.
            waitUntil(() -> refreshEnded(lv));
            assertEquals(1, rowCount(lv));
            assertEquals(type.getSimpleName(), List.of(), offMain);
        }
    }

    @Test
    public void aFailedPullClosesTheHeader() throws Exception {
        login(PHONE1);
        befriend(UID2, "李四");
        remind(UID2, "李四", "天安门");
        for (Class<? extends Activity> type : List.of(RemindFriendActivity.class, RemindAllActivity.class)) {
            // Each pass first points the server URL at the local test server's port, so the list
            // loads its one row before the failure is set up.
            MyConfig.serverUrl = "http://127.0.0.1:" + server.port();
            RefreshListView lv = reminders(type, null);
            waitUntil(() -> rowCount(lv) == 1);
            // The friend screen's pull fails on the connection, and the full list's pull on an
            // error code inside an HTTP 200 reply, covering both ways a load can fail.
            if (type == RemindFriendActivity.class) serverUnreachable();
            else serverAnswers(200, "{\"code\":\"500\",\"message\":\"x\"}");
            pullFails(lv);
        }
    }
}
