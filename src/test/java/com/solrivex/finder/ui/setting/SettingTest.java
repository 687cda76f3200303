/*
 * Robolectric tests for the screens reached from the map's "me" tab: personal info, editing a
 * single field, changing the phone number, energy saving and extra permissions. fromMeTab, click
 * and open chain together: a row is clicked, the started intent is captured, and the target
 * activity is built from that intent, so each test also checks the navigation. Every test logs in
 * first. The tests share the test server and app state with AppTest: SharedPreferences, UserInfo
 * and the static MyLatLng fields, and their assertions read that state after the screens act.
 */
package com.solrivex.finder.ui.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.map.ui.notifications.MeTabTest;
import com.solrivex.finder.ui.password.ChangePasswordActivity;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

public class SettingTest extends AppTest {
    /**
     * Target of the phone changes; the successful change and the login with it rely on this number
     * not being registered, unlike PHONE2, which the server reports as taken.
     */
    private static final String NEW_PHONE = "13900000009";

    /** What a row of the "me" tab opens. */
    private static Intent fromMeTab(int row) {
        // MeTabTest.meTab() supplies the map activity with the me tab shown; the row's intent is
        // read before teardown, then the activity is stopped and destroyed so it does not stay
        // resumed behind the screen under test.
        ActivityController<MapActivity> c = MeTabTest.meTab();
        Intent intent = click(c.get(), row);
        c.pause().stop().destroy();
        return intent;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity pops the next queued intent and gives null when the click started
     * nothing, so callers that read getComponent fail loudly on a missing navigation.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible, so views and
        // onResume work are in place before the test touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The "value" extra is always "old", whatever the key; the activity is returned without
     * waiting, so callers either read the error text at once or wait for isFinishing.
     */
    private EditInfoActivity edit(String key, String uuid, String value) {
        Intent intent = new Intent(app, EditInfoActivity.class).putExtra("key", key).putExtra("value", "old").putExtra("uuid", uuid);
        EditInfoActivity a = open(EditInfoActivity.class, intent);
        ((EditText) a.findViewById(R.id.edit_info_value)).setText(value);
        a.findViewById(R.id.edit_info_save).performClick();
        return a;
    }

    @Test
    public void myInfoShowsTheRowsAndOpensTheirScreens() {
        login(PHONE1);
        InfoActivity a = open(InfoActivity.class, fromMeTab(R.id.item_image));
        assertEquals("张三|zhangsan@example.com|" + PHONE1,
                text(a, R.id.info_name) + "|" + text(a, R.id.info_email) + "|" + text(a, R.id.info_phone));
        // Each click consumes one started intent, so the name intent must be taken before the
        // email click queues the next one.
        Intent name = click(a, R.id.info_name_layout), email = click(a, R.id.info_email_layout);
        assertEquals(EditInfoActivity.class.getName(), name.getComponent().getClassName());
        // The edit screen receives the key label and the current value as extras.
        assertEquals("姓名|张三", name.getStringExtra("key") + "|" + name.getStringExtra("value"));
        assertEquals("邮箱|zhangsan@example.com", email.getStringExtra("key") + "|" + email.getStringExtra("value"));
        assertEquals(ChangePhoneActivity.class.getName(), click(a, R.id.info_phone_layout).getComponent().getClassName());
        Intent password = click(a, R.id.info_password_layout);
        assertEquals(ChangePasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals(PHONE1, password.getStringExtra("phone"));
    }

    @Test
    public void editingTheNameSavesItAndMyInfoShowsIt() {
        login(PHONE1);
        // Kept as a controller so it can be paused and resumed after the edit; the test expects
        // the resume to show the new name.
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class).setup();
        EditInfoActivity a = open(EditInfoActivity.class, click(info.get(), R.id.info_name_layout));
        assertEquals("修改姓名", text(a, R.id.edit_info_key));
        // The current name appears as the field's hint, not as its text.
        assertEquals("张三", ((TextView) a.findViewById(R.id.edit_info_value)).getHint().toString());
        ((EditText) a.findViewById(R.id.edit_info_value)).setText("张小三");
        a.findViewById(R.id.edit_info_save).performClick();
        // The test waits for finishing instead of asserting it at once, so a save that completes
        // after a server reply still passes.
        waitUntil(a::isFinishing);
        info.pause().resume();
        assertEquals("张小三", text(info.get(), R.id.info_name));
        // The name is checked again after a fresh login, so it has to outlive the screens that
        // edited it.
        login(PHONE1);
        assertEquals("张小三", UserInfo.getMyName(app));
    }

    @Test
    public void everyKeySavesThroughItsEndpoint() throws Exception {
        login(PHONE1);
        // Seeds a friend relation, a team t1 and a membership in it, so the friend-nickname,
        // team-nickname and team-name edits below have records to change.
        OkHttpHelper.postCookieActivity("/relation/create", "{\"fuuid\":\"u1002\",\"remark\":\"李四\",\"type\":1}");
        OkHttpHelper.postCookieActivity("/team/create", "{\"tuuid\":\"t1\",\"name\":\"一家人\"}");
        OkHttpHelper.postCookieActivity("/member/create", "{\"tuuid\":\"t1\"}");

        for (String[] c : new String[][]{{"邮箱", "zhang.san@example.com"}, {"好友昵称", "老李"}, {"我在该团队的昵称", "老大"}, {"团队名称", "相亲相爱"}}) {
            // Only the friend nickname is keyed by the friend's id; the other keys get "t1".
            EditInfoActivity a = edit(c[0], c[0].equals("好友昵称") ? UID2 : "t1", c[1]);
            waitUntil(a::isFinishing);
        }
        // The email lands in the "finder" preferences and the friend and team names in static
        // MyLatLng fields; the server endpoints below then show that every edit was also stored
        // remotely.
        assertEquals("zhang.san@example.com", app.getSharedPreferences("finder", 0).getString("email", null));
        assertEquals("老李|相亲相爱", MyLatLng.friendName + "|" + MyLatLng.teamName);
        assertTrue(OkHttpHelper.postCookieActivity("/users/info", "{\"uuid\":\"u1001\"}").contains("zhang.san@example.com"));
        assertTrue(OkHttpHelper.getCookieActivity("/relation/members").contains("\"remark\":\"老李\""));
        assertTrue(OkHttpHelper.postCookieActivity("/member/myremark", "{\"tuuid\":\"t1\"}").contains("老大"));
        assertTrue(OkHttpHelper.getCookieActivity("/team/teams").contains("相亲相爱"));
    }

    @Test
    public void editShowsEachValidationMessageAndTheServersRefusal() {
        login(PHONE1);
        // Rows are key, input, expected message; for example "1234567" is 7 characters against the
        // 6-character name limit, "a" × 60 + "@x.com" is 66 characters against 64, and 16 digits
        // exceed the 15-character team-name limit, while blank input counts as empty.
        String[][] cases = {{"姓名", "  ", "姓名不能为空"}, {"姓名", "1234567", "姓名不能超过6个汉字"},
                {"邮箱", " ", "邮箱不能为空"}, {"邮箱", "a".repeat(60) + "@x.com", "邮箱不能超过64个字符"},
                {"邮箱", "zhangsan", "邮箱格式不正确"}, {"好友昵称", "", "昵称不能为空"},
                {"好友昵称", "1234567", "昵称不能超过6个汉字"}, {"我在该团队的昵称", "", "昵称不能为空"},
                {"我在该团队的昵称", "1234567", "昵称不能超过6个汉字"}, {"团队名称", "", "团队名称不能为空"},
                {"团队名称", "1234567890123456", "昵称不能超过15个汉字"}};
        for (String[] c : cases) {
            EditInfoActivity a = edit(c[0], "t1", c[1]);
            // Asserted without waiting, so each of these checks must run on the tap itself, before
            // any request.
            assertEquals(c[0], c[2], text(a, R.id.edit_error_message));
            assertTrue(a.findViewById(R.id.edit_error_message).isShown() && !a.isFinishing());
        }
        // No relation with UID2 exists in this test, so the request is sent and refused; the
        // refusal arrives later, hence the wait.
        EditInfoActivity a = edit("好友昵称", UID2, "老李");
        waitUntil(() -> "好友不存在".equals(text(a, R.id.edit_error_message)));
        assertFalse(a.isFinishing());

        long start = System.currentTimeMillis();
        // The elapsed time also covers building the activity, so the email pattern has to reject
        // this input well within the bound.
        EditInfoActivity email = edit("邮箱", "t1", "a".repeat(30)); // a few dozen characters, no @
        assertTrue(System.currentTimeMillis() - start < 5000); // the tap is answered before an ANR
        assertEquals("邮箱格式不正确", text(email, R.id.edit_error_message));
    }

    @Test
    public void changePhoneWithTheSmsCodeLogsOut() {
        login(PHONE1);
        InfoActivity info = open(InfoActivity.class, new Intent(app, InfoActivity.class));
        ChangePhoneActivity a = open(ChangePhoneActivity.class, click(info, R.id.info_phone_layout));
        ((EditText) a.findViewById(R.id.change_phone_value)).setText(NEW_PHONE);
        a.findViewById(R.id.change_phone_button).performClick();
        // Asking for a code starts a 120-second countdown on the button.
        waitUntil(() -> text(a, R.id.change_phone_button).equals("还剩120秒"));
        // Advancing the paused main looper by 121 s runs every countdown tick, which puts the
        // button back to its label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("获取验证码", text(a, R.id.change_phone_button));

        ((EditText) a.findViewById(R.id.change_phone_sms)).setText(server.smsCode(NEW_PHONE));
        a.findViewById(R.id.change_phone_save).performClick();
        // A successful change sends the user to the login screen, clears the logged-in flag, stops
        // MapService and stores the new number; logging in with it then proves the server moved
        // the account.
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing() && !UserInfo.getMyLoginPass(app));
        assertEquals(MapService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(NEW_PHONE, UserInfo.getMyPhone(app));
        login(NEW_PHONE);
    }

    @Test
    public void changePhoneRefusesBadInputAndAWrongCode() {
        login(PHONE1);
        ChangePhoneActivity a = open(ChangePhoneActivity.class, new Intent(app, ChangePhoneActivity.class));
        EditText phone = a.findViewById(R.id.change_phone_value), sms = a.findViewById(R.id.change_phone_sms);
        // Ten digits are refused both when asking for a code and when saving, before anything is
        // sent.
        phone.setText("1390000000");
        a.findViewById(R.id.change_phone_button).performClick();
        assertEquals("手机号码不正确", text(a, R.id.change_phone_message));
        a.findViewById(R.id.change_phone_save).performClick();
        assertEquals("手机号码不正确", text(a, R.id.change_phone_message));
        phone.setText(PHONE2);
        a.findViewById(R.id.change_phone_button).performClick();
        // PHONE2 is already registered, which only the server can tell, so the message is waited
        // for.
        waitUntil(() -> "该手机号已注册".equals(text(a, R.id.change_phone_message)));
        phone.setText(NEW_PHONE);
        sms.setText("12345"); // 1 to 4 characters
        a.findViewById(R.id.change_phone_save).performClick();
        assertEquals("验证码不正确", text(a, R.id.change_phone_message));

        a.findViewById(R.id.change_phone_button).performClick();
        waitUntil(() -> server.smsCode(NEW_PHONE) != null);
        // Picks a code that surely differs from the one issued: "1111" if the issued code is
        // "0000", else "0000".
        sms.setText(server.smsCode(NEW_PHONE).equals("0000") ? "1111" : "0000");
        a.findViewById(R.id.change_phone_save).performClick();
        waitUntil(() -> "验证码错误".equals(text(a, R.id.change_phone_message)));
        // A refused code leaves the login and the stored phone untouched.
        assertTrue(!a.isFinishing() && UserInfo.getMyLoginPass(app));
        assertEquals(PHONE1, UserInfo.getMyPhone(app));
    }

    @Test
    public void changePhoneWithAnEmptyReplyDoesNotCrash() throws Exception {
        login(PHONE1);
        ChangePhoneActivity a = open(ChangePhoneActivity.class, new Intent(app, ChangePhoneActivity.class));
        ((EditText) a.findViewById(R.id.change_phone_value)).setText(NEW_PHONE);
        ((EditText) a.findViewById(R.id.change_phone_sms)).setText("1234");
        // The save now meets a 502 status with an empty body; crashes() must record nothing from
        // the click, and the user stays logged in on the same screen.
        serverAnswers(502, "");
        assertEquals(List.of(), crashes(a.findViewById(R.id.change_phone_save)::performClick));
        assertTrue(!a.isFinishing() && UserInfo.getMyLoginPass(app));
    }

    @Test
    public void settingsOpenEnergySaving() {
        login(PHONE1);
        SettingActivity a = open(SettingActivity.class, fromMeTab(R.id.more_setting_layout));
        assertEquals(BatteryActivity.class.getName(), click(a, R.id.setting_battery_layout).getComponent().getClassName());
    }

    @Test
    public void energySavingChoiceIsReadByMapServiceAtItsNextStart() {
        login(PHONE1);
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        BatteryActivity a = open(BatteryActivity.class, click(settings, R.id.setting_battery_layout));
        RadioGroup group = a.findViewById(R.id.radioGroup);
        // The second option is checked by default; the first option is chosen and saved.
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        group.getChildAt(0).performClick();
        a.findViewById(R.id.changge_battery_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("节能方案修改成功", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handling, after which the battery screen has finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // a fix every 10 s; after 3 minutes at rest the chosen mode sets the interval (1 min for mode 0)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The saved choice is read when the service starts, so the service is built only after the
        // dialog is dismissed; flags 0 and start id 1 are passed to startCommand.
        ServiceController<MapService> service = Robolectric.buildService(MapService.class).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 20 fixes 10 s apart span 200 s, more than the 180 s of rest that lets the chosen mode
        // take effect.
        for (int i = 0; i < 20; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER); // at rest: speed 0
            // Each fix carries the current elapsed-realtime stamp, which moves forward as the
            // looper clock is idled.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // Mode 0 is expected to yield a 60000 ms interval on the service's location option.
        assertEquals(60000, service.get().locationOption.getInterval());
        service.destroy();
    }

    @Test
    public void extraPermissionsShowTheStatesAndOpenTheAppsSettings() {
        login(PHONE1);
        ActivityController<ExtraPermissionActivity> c = Robolectric.buildActivity(ExtraPermissionActivity.class,
                fromMeTab(R.id.permission_layout)).setup();
        ExtraPermissionActivity a = c.get();
        // Order is location, notifications, camera, storage; at first only notifications read as
        // enabled.
        assertEquals("未开启 已开启 未开启 未开启", states(a));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Pausing and resuming makes the screen read the states again.
        c.pause().resume();
        // Location and camera flip to enabled and notifications to disabled, while storage is
        // expected to stay disabled even though WRITE_EXTERNAL_STORAGE was granted.
        assertEquals("已开启 未开启 已开启 未开启", states(a));

        Intent intent = click(a, R.id.permission_open_setting);
        // The button opens the system's app-details page for this package through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.solrivex.finder", intent.getDataString());
    }

    private static String states(Activity a) {
        return text(a, R.id.permission_location_state) + " " + text(a, R.id.permission_notice_state) + " "
                + text(a, R.id.permission_camera_state) + " " + text(a, R.id.permission_storage_state);
    }
}
