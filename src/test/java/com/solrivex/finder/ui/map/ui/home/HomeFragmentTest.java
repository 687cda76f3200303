/*
 * Tests the home map tab of MapActivity: friends' markers, their live moves over MQTT, the own
 * location fix, the marker info window and navigation hand-off, dialogs and failure reporting.
 * friendsWithLocation prepares server state through a real MqttWatch publisher; openMap then
 * builds MapActivity and stores the HomeFragment and its AMap in fields that fix and friendMarker
 * read. closeMap tears the screen down and resets the static MyLatLng state so no test leaks a
 * position into the next.
 */
package com.solrivex.finder.ui.map.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.service.MqttWatch;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.ui.message.MessageActivity;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends AppTest {
    /**
     * Kept so closeMap can destroy the screen; a test that destroys it itself sets it to null.
     */
    private ActivityController<MapActivity> controller;
    private HomeFragment home;
    private AMap map;
    /**
     * Count of fixes sent in this test; each new fix's elapsed time is derived from it.
     */
    private long fixes;

    @After
    public void closeMap() {
        if (controller != null) controller.pause().stop().destroy();
        // These statics hold positions and the selected friend across screens, so they are reset
        // after each test.
        MyLatLng.latLng = null;
        MyLatLng.FocusLatLng = null;
        MyLatLng.uuid = "0";
    }

    /** u1001 and u1002 are friends; u1002's device has reported where it is. */
    private void friendsWithLocation(MqttWatch friend, String lat, String lng) throws Exception {
        login(PHONE1);
        OkHttpHelper.postCookieActivity("/relation/create", "{\"fuuid\":\"" + UID2 + "\",\"remark\":\"李四\",\"type\":1}");
        // Publishing repeats until the server's recent-location list contains the latitude, so the
        // map later loads a friend whose position is already stored.
        friend.publishUntil(() -> {
            try {
                return OkHttpHelper.getCookieActivity("/relation/recentlocation").contains(lat);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }, "finder/" + UID2, position(lat, lng));
    }

    /** A fix as MapService publishes it. */
    private static String position(String lat, String lng) {
        // The current clock as time makes the info window show the fix as just now.
        return "{\"uid\":\"" + UID2 + "\",\"lng\":\"" + lng + "\",\"lat\":\"" + lat + "\",\"address\":\"上海市\",\"speed\":\"0.0\",\"battery\":\"80\",\"time\":\""
                + System.currentTimeMillis() + "\"}";
    }

    private void openMap() {
        // Granted before setup so the map can receive fixes as soon as it opens.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        NavHostFragment host = (NavHostFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The home tab is the navigation host's start screen, so its primary navigation fragment
        // is the HomeFragment.
        home = (HomeFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        map = ((MapView) home.getView().findViewById(R.id.map)).getMap();
    }

    private void fix(double lat, double lng, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        // Fixes sit 600 s (600,000,000,000 ns) apart on the elapsed clock, e.g. 600 s for the
        // first and 1200 s for the second, so each is newer than the one before.
        l.setElapsedRealtimeNanos(++fixes * 600_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Idling the main looper delivers the fix to the fragment before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Marker friendMarker() {
        // Exactly one marker is expected: the single friend set up by friendsWithLocation.
        waitUntil(() -> map.getMarkers().size() == 1);
        return map.getMarkers().get(0);
    }

    /** Friend's marker, its live move over MQTT, own fix and speed, back-to-me, share and messages. */
    @Test
    public void homeMapShowsAndFollowsFriends() throws Exception {
        try (MqttWatch friend = new MqttWatch()) {
            friendsWithLocation(friend, "31.2304", "121.4737");
            openMap();
            Marker marker = friendMarker();
            assertEquals("李四", marker.getTitle());
            assertEquals(UID2, marker.getSnippet());
            assertEquals(31.2304, marker.getPosition().latitude, 1e-9);

            // The marker captured earlier must itself reach the new latitude, so the move updates
            // it in place.
            friend.publishUntil(() -> marker.getPosition().latitude == 31.3, "finder/" + UID2, position("31.3", "121.5"));
            assertEquals(121.5, marker.getPosition().longitude, 1e-9);

            // A moving fix (3.5 m/s) recentres the camera and shows the speed; the next fix, at
            // zero speed, must leave the camera where it was until the location button is pressed.
            fix(30.5, 120.5, 3.5f);
            assertEquals(new LatLng(30.5, 120.5), map.getCameraPosition().target);
            assertEquals("速度：3.5 m/s", ((TextView) home.getView().findViewById(R.id.speed_textView)).getText().toString());
            fix(30.6, 120.6, 0f);
            assertEquals(new LatLng(30.5, 120.5), map.getCameraPosition().target);
            home.getView().findViewById(R.id.location_bt).performClick();
            assertEquals(new LatLng(30.6, 120.6), map.getCameraPosition().target);

            home.getView().findViewById(R.id.location_share).performClick();
            assertEquals(ShareActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
            // The first options item is the messages entry, which must open MessageActivity.
            MenuItem messages = shadowOf(controller.get()).getOptionsMenu().getItem(0);
            assertEquals("消息", messages.getTitle().toString());
            controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, messages);
            assertEquals(MessageActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
        }
    }

    /** A tapped marker's window shows address, time and distance; "go" needs a map app. */
    @Test
    public void markerWindowShowsWhereAndHowFar() throws Exception {
        try (MqttWatch friend = new MqttWatch()) {
            friendsWithLocation(friend, "31.2304", "121.4737");
            openMap();
            // The own fix is 0.01 degrees of latitude north of the friend, about 1.1 km, the
            // distance the window must show.
            fix(31.2404, 121.4737, 0f);
            Marker marker = friendMarker();
            map.getOnMarkerClickListener().onMarkerClick(marker);
            View window = marker.getInfoWindowView();
            TextView info = window.findViewById(R.id.friend_info__info);
            TextView distance = window.findViewById(R.id.friend_info_distance);
            // Address and time arrive from a request made on tap, so they are awaited before
            // reading.
            waitUntil(() -> info.getText().length() > 0);
            assertEquals("李四", ((TextView) window.findViewById(R.id.friend_info_name)).getText().toString());
            assertEquals("上海市 刚刚", info.getText().toString());
            assertEquals("1.1公里", distance.getText().toString());

            window.findViewById(R.id.friend_info_go).performClick();
            // With no map app installed, go shows a toast instead of starting anything.
            assertEquals("未找到内置导航软件", ShadowToast.getTextOfLatestToast());
        }
    }

    /** A message on a friend's topic that is not a position is skipped; later positions still move the marker. */
    @Test
    public void oddMessagesKeepTheUpdatesComing() throws Exception {
        try (MqttWatch friend = new MqttWatch()) {
            friendsWithLocation(friend, "31.2304", "121.4737");
            openMap();
            Marker marker = friendMarker();
            friend.publishUntil(() -> marker.getPosition().latitude == 31.25, "finder/" + UID2, position("31.25", "121.5"));
            // An HTML page and a JSON object holding only the uid precede a valid position; the
            // marker still reaching 31.3 shows neither stopped the updates.
            friend.publishUntil(() -> marker.getPosition().latitude == 31.3, "finder/" + UID2,
                    "<html>Bad Gateway</html>", "{\"uid\":\"" + UID2 + "\"}", position("31.3", "121.5"));
        }
    }

    /** A location record without its time: the window's fetch reports the failure. */
    @Test
    public void recordWithoutTimeReportsAFailure() throws Exception {
        try (MqttWatch friend = new MqttWatch()) {
            friendsWithLocation(friend, "31.2304", "121.4737");
            openMap();
            Marker marker = friendMarker();
            // The canned answer serves the window's request made by the tap below, with the time
            // field left out.
            serverAnswers(200, "{\"code\":\"200\",\"data\":{\"address\":\"上海市\"}}");
            map.getOnMarkerClickListener().onMarkerClick(marker);
            waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** "go" picks AMap, else Baidu with BD-09 coordinates, else Tencent. */
    @Test
    public void goUsesTheFirstInstalledMapApp() throws Exception {
        try (MqttWatch friend = new MqttWatch()) {
            friendsWithLocation(friend, "31.2304", "121.4737");
            openMap();
            Marker marker = friendMarker();
            map.getOnMarkerClickListener().onMarkerClick(marker);
            View go = marker.getInfoWindowView().findViewById(R.id.friend_info_go);
            // Packages stay installed across passes, so each pass adds one: first only the first
            // package is present, then the first two, where the second wins, then all three, where
            // the third wins. The second expected string holds a converted latitude, not the
            // stored 31.2304.
            String[] apps = {"com.tencent.map", "com.baidu.BaiduMap", "com.autonavi.minimap"};
            String[] expected = {"qqmap://map/routeplan?type=drive&to=好友位置&tocoord=31.2304,121.4737",
                    "destination=latlng:31.2363348", "androidamap://route?sourceApplication=applicationName&dlat=31.2304&dlon=121.4737"};
            for (int i = 0; i < 3; i++) {
                PackageInfo p = new PackageInfo();
                p.packageName = apps[i];
                shadowOf(app.getPackageManager()).installPackage(p);
                go.performClick();
                Intent started = nextStarted(controller.get());
                // The started URI doubles as the failure message, showing what was launched
                // instead.
                assertTrue(started.toUri(0), started.toUri(0).contains(expected[i]));
            }
        }
    }

    /** Review mode raises the pending-request dialog; a lapsed login leads to login. */
    @Test
    public void dialogsLeadToMessagesAndLogin() throws Exception {
        MyConfig.review = true;
        login(PHONE2);
        // PHONE2 sends a request to UID1 through createv2, leaving UID1 a pending request when
        // PHONE1 opens the map.
        OkHttpHelper.postCookieActivity("/relation/createv2", "{\"fuuid\":\"" + UID1 + "\",\"remark\":\"张三\",\"type\":1}");
        login(PHONE1);
        openMap();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("好友申请通知", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MessageActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
        controller.pause().stop().destroy();
        // Nulled so closeMap does not destroy the already destroyed screen.
        controller = null;

        MyConfig.review = false;
        // With review off and the login flag cleared, opening the map shows the logged-out dialog
        // straight away.
        UserInfo.setMyLoginPass(app, false);
        openMap();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.outtitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    /** A session the server no longer knows: the map says the friends could not be loaded. */
    @Test
    public void mapReportsAFailedFriendLoad() {
        UserInfo.setMyLoginPass(app, true);
        // A cookie the server does not know makes the friend load fail.
        UserInfo.setCookie(app, "session=gone");
        openMap();
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An error page instead of JSON: the friend load reports the failure, the marker fetch ends quietly. */
    @Test
    public void errorPageReportsAFailedFriendLoad() throws Exception {
        login(PHONE1);
        serverAnswers(502, "<html>Bad Gateway</html>");
        openMap();
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        // Run directly on the test thread; the test passes only if the marker fetch returns
        // without throwing on the error page.
        home.fetchMarkers.run();
    }
}
