/*
 * Drives the password-change screen end to end under Robolectric against the test server. The
 * screen is reached either from the account info screen while logged in, or from the login
 * screen's forgotten-password link. Helpers open the screen from the intent the previous screen
 * started, read labels and field errors, and fill the three inputs. requestCode taps the code
 * button, waits for the countdown label and then asks the server for the code it issued. The tests
 * check outcomes through toasts, the finishing state, the stored login flag, stopped services, and
 * fresh logins with the old and new passwords.
 */
package com.solrivex.finder.ui.password;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.data.LoginDataSource;
import com.solrivex.finder.data.Result;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.ui.setting.InfoActivity;
import com.solrivex.finder.utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class ChangePasswordTest extends AppTest {
    /**
     * Eight characters, inside the 6 to 31 character length rule that the form test checks, so it
     * passes validation both as the new password and as the confirmation.
     */
    private static final String NEW_PASSWORD = "abc12345";

    /**
     * setup() runs the activity through create, start and resume and makes it visible, so views
     * and listeners exist before the test touches them.
     */
    private static ChangePasswordActivity open(Intent intent) {
        return Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
    }

    private static String text(ChangePasswordActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String error(ChangePasswordActivity a, int id) {
        // getError returns a CharSequence, so String.valueOf turns a missing error into the text
        // "null". An assertion expecting a real message then fails with readable output instead of
        // a NullPointerException.
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }

    /**
     * The checks right after each fill expect the form's errors and button states to update as
     * these three fields change.
     */
    private static void fill(ChangePasswordActivity a, String sms, String password01, String password02) {
        ((EditText) a.findViewById(R.id.change_user_sms)).setText(sms);
        ((EditText) a.findViewById(R.id.change_regist_password01)).setText(password01);
        ((EditText) a.findViewById(R.id.change_regist_password02)).setText(password02);
    }

    /** The countdown starts once the stand-in has sent a code. */
    private String requestCode(ChangePasswordActivity a, String phone) {
        a.findViewById(R.id.change_sms_button).performClick();
        waitUntil(() -> text(a, R.id.change_sms_button).equals("还剩120秒"));
        // The code is read from the server instead of being typed by hand, so the tests work
        // whatever code the server generates.
        return server.smsCode(phone);
    }

    /**
     * Logs in afresh through the data layer rather than the UI; any result other than
     * Result.Success counts as a failed login.
     */
    private static boolean loginAs(String phone, String password) {
        return new LoginDataSource().login(phone, password) instanceof Result.Success;
    }

    @Test
    public void changePasswordFromMyInfoWithTheSmsCodeLogsOut() {
        login(PHONE1);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        info.findViewById(R.id.info_password_layout).performClick();
        // The tap on the info screen only records the started intent on its shadow; building the
        // activity from that intent keeps extras such as the phone number exactly as the real tap
        // produced them.
        ChangePasswordActivity a = open(shadowOf(info).getNextStartedActivity());
        assertEquals(PHONE1, text(a, R.id.change_regist_phone));
        String code = requestCode(a, PHONE1);
        // Idling the main looper for 121 seconds runs the whole 120-second countdown plus one
        // second, after which the button must read "获取验证码" (get code) again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("获取验证码", text(a, R.id.change_sms_button));

        fill(a, code, NEW_PASSWORD, NEW_PASSWORD);
        assertTrue(a.findViewById(R.id.change_regist_login).isEnabled());
        settle(a.findViewById(R.id.change_regist_login)::performClick);
        assertTrue(a.isFinishing());
        assertEquals(PHONE1 + "密码修改成功", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfo.getMyLoginPass(app)); // must log in again
        // Ending the session also stops MapService; the shadow application records stopped
        // services in order, so the next one must be that service.
        assertEquals(MapService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Both logins go to the server, so they confirm the password changed there and not only in
        // local state.
        assertFalse(loginAs(PHONE1, PASSWORD));
        assertTrue(loginAs(PHONE1, NEW_PASSWORD));
    }

    @Test
    public void forgottenPasswordFromLoginIsResetWithoutASession() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText(PHONE2);
        login.findViewById(R.id.login_forget).performClick();
        ChangePasswordActivity a = open(shadowOf(login).getNextStartedActivity());
        assertEquals(PHONE2, text(a, R.id.change_regist_phone));
        fill(a, requestCode(a, PHONE2), NEW_PASSWORD, NEW_PASSWORD);
        settle(a.findViewById(R.id.change_regist_login)::performClick);
        assertTrue(a.isFinishing());
        assertEquals(PHONE2 + "密码修改成功", ShadowToast.getTextOfLatestToast());
        // Coming from the login screen there is no session, so no service is stopped; null means
        // the stopped-service queue is empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertTrue(loginAs(PHONE2, NEW_PASSWORD));
    }

    @Test
    public void formShowsErrorsAndEnablesTheButtonsOnlyWhenValid() {
        // "1380000000" has ten digits, one short of eleven, so the phone error shows and both
        // buttons stay disabled even though the code and passwords are valid.
        ChangePasswordActivity a = open(new Intent(app, ChangePasswordActivity.class).putExtra("phone", "1380000000"));
        Button sms = a.findViewById(R.id.change_sms_button), confirm = a.findViewById(R.id.change_regist_login);
        fill(a, "1234", NEW_PASSWORD, NEW_PASSWORD);
        assertEquals("请输入正确的11位手机号", error(a, R.id.change_regist_phone));
        assertFalse(sms.isEnabled() || confirm.isEnabled());
        ((EditText) a.findViewById(R.id.change_regist_phone)).setText(PHONE1);
        // With an eleven-digit phone, a four-character code and matching valid passwords, the code
        // button and the confirm button are both enabled.
        assertTrue(sms.isEnabled() && confirm.isEnabled());
        // "12345" is five characters, one below the minimum of six, so the first password field
        // shows the length error.
        fill(a, "1234", "12345", "12345");
        assertEquals("密码长度为6到31位", error(a, R.id.change_regist_password01));
        fill(a, "1234", NEW_PASSWORD, NEW_PASSWORD + "x");
        assertEquals("两次输入的密码不一致", error(a, R.id.change_regist_password02));
        assertFalse(confirm.isEnabled());
        // In this case a five-character code keeps confirm disabled although every other field is
        // valid.
        fill(a, "12345", NEW_PASSWORD, NEW_PASSWORD);
        assertFalse(confirm.isEnabled());
    }

    @Test
    public void wrongCodeAndUnknownPhoneShowTheServersMessage() {
        // The session made here lets the last assertion show that a rejected change leaves the
        // login flag set.
        login(PHONE1);
        // The number is not registered. The server's "该手机号未注册" (not registered) reply appears as a
        // toast, and the button keeps its "获取验证码" label, so no countdown starts.
        ChangePasswordActivity a = open(new Intent(app, ChangePasswordActivity.class).putExtra("phone", "13800000009"));
        settle(a.findViewById(R.id.change_sms_button)::performClick);
        assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());
        assertEquals("获取验证码", text(a, R.id.change_sms_button));

        ((EditText) a.findViewById(R.id.change_regist_phone)).setText(PHONE1);
        String code = requestCode(a, PHONE1);
        // Picks a code that cannot match: if the real code is "0000" it sends "1111", otherwise
        // "0000".
        fill(a, code.equals("0000") ? "1111" : "0000", NEW_PASSWORD, NEW_PASSWORD);
        settle(a.findViewById(R.id.change_regist_login)::performClick);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A wrong code must leave everything as it was: the screen stays open, the session flag
        // stays set and the old password still logs in.
        assertTrue(!a.isFinishing() && UserInfo.getMyLoginPass(app) && loginAs(PHONE1, PASSWORD));
    }

    @Test
    public void anErrorPageForTheChangeDoesNotCrash() throws Exception {
        ChangePasswordActivity a = open(new Intent(app, ChangePasswordActivity.class).putExtra("phone", PHONE1));
        fill(a, "1234", NEW_PASSWORD, NEW_PASSWORD);
        // The next server reply becomes an HTTP 502 with an HTML body, which cannot be parsed as
        // the JSON the screen expects.
        serverAnswers(502, "<html>Bad Gateway</html>");
        // The empty list expected from crashes, together with the screen staying open, means the
        // unparsable reply neither crashed the app nor closed the screen.
        assertEquals(List.of(), crashes(a.findViewById(R.id.change_regist_login)::performClick));
        assertFalse(a.isFinishing());
    }
}
