/*
 * Robolectric tests for the "me" tab of MapActivity. The first test buys a paid order for the
 * logged-in user, then checks the name, phone and VIP expiry shown on the tab, and checks the
 * screen that each entry row starts. The second test checks that a user whose login flag is
 * cleared is sent to the login screen when the activity comes back to the foreground. Both tests
 * reach the tab through meTab, which selects the tab and lets the main looper run before any view
 * is read.
 */
package com.solrivex.finder.ui.map.ui.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.friend.FriendActivity;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.ui.map.ui.team.TeamManageActivity;
import com.solrivex.finder.ui.qr.QrActivity;
import com.solrivex.finder.ui.remind.RemindAllActivity;
import com.solrivex.finder.ui.setting.ExtraPermissionActivity;
import com.solrivex.finder.ui.setting.InfoActivity;
import com.solrivex.finder.ui.setting.SettingActivity;
import com.solrivex.finder.ui.vip.PayActivity;
import com.solrivex.finder.utils.AESEncrypt;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MeTabTest extends AppTest {

    /** The main screen of a logged-in user, switched to the "me" tab. */
    public static ActivityController<MapActivity> meTab() {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // view exists before the tab is switched.
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class).setup();
        ((BottomNavigationView) c.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        // Running the queued main-looper work lets the navigation switch finish, so the tab's
        // views can be found when callers read them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * The id must name a TextView in the activity's hierarchy; otherwise the cast or getText()
     * throws.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void meTabShowsTheUserAndVipLineAndOpensEveryEntry() throws Exception {
        login(PHONE1);
        // nanoTime makes a fresh order id on each run, so the order posted below is new to the
        // server.
        String order = "T" + System.nanoTime();
        OkHttpHelper.postCookieActivity("/alipay/orderinfo", "{\"orderId\":\"" + order + "\",\"count\":1,\"price\":168.00,"
                + "\"encrypt\":\"" + AESEncrypt.encrypt("order|" + order + "|1|年|0") + "\"}");
        // The order is marked paid between creating it and calling /alipay/update; the VIP line
        // checked below depends on that update.
        assertTrue(server.markPaid(order));
        OkHttpHelper.postCookieActivity("/alipay/update", "{\"orderId\":\"" + order + "\"}");

        MapActivity a = meTab().get();
        assertEquals("张三", text(a, R.id.my_name));
        assertEquals(PHONE1, text(a, R.id.my_info));
        // The expected line is today's date plus one year, formatted as yyyy-MM-dd and followed by
        // 到期.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        String expiry = new SimpleDateFormat("yyyy-MM-dd").format(end.getTime()) + "到期";
        // The VIP line is awaited rather than asserted at once, because it is filled in after the
        // tab is shown.
        waitUntil(() -> expiry.equals(text(a, R.id.vip_info)));

        // Each pair holds a clickable view id and the activity class its click must start;
        // Object[][] mixes the two types, so the loop casts both.
        Object[][] entries = {{R.id.item_image, InfoActivity.class}, {R.id.vip_logo, PayActivity.class},
                {R.id.vip_info, PayActivity.class}, {R.id.friend_layout, FriendActivity.class},
                {R.id.team_layout, TeamManageActivity.class}, {R.id.remind_layout, RemindAllActivity.class},
                {R.id.qrcode_layout, QrActivity.class}, {R.id.permission_layout, ExtraPermissionActivity.class},
                {R.id.more_setting_layout, SettingActivity.class}};
        for (Object[] e : entries) {
            a.findViewById((Integer) e[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent started by its own click.
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) e[1]).getName(), intent.getComponent().getClassName());
            // The QR entry must also pass ftype 1; with the default of 0, a missing extra fails
            // the test.
            if (e[1] == QrActivity.class) assertEquals(1, intent.getIntExtra("ftype", 0));
        }
    }

    @Test
    public void loggedOutUserIsSentToLogin() {
        login(PHONE1);
        ActivityController<MapActivity> c = meTab();
        // The flag is cleared after the tab is up, so only the later return to the foreground can
        // react to it.
        UserInfo.setMyLoginPass(app, false);
        // The pause, stop and start cycle runs the activity's foreground path again; there it must
        // start LoginActivity and finish itself.
        c.pause().stop().start();
        assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }
}
