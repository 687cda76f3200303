/*
 * Checks the login screen: a valid login stores the user and opens the map, the form validates
 * phone and password as they are typed, a rejected or unreachable login leaves the user logged
 * out, and a stored login skips the form.
 */
package com.solrivex.finder.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Each setText runs the screen's validation, so errors and the button state can be checked
     * right after.
     */
    private static void type(LoginActivity a, String phone, String password) {
        ((EditText) a.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
    }

    @Test
    public void goodLoginStoresTheUserAndOpensTheMap() {
        LoginActivity a = open();
        type(a, PHONE1, PASSWORD);
        Button button = a.findViewById(R.id.login_button);
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(MapActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("欢迎，张三", ShadowToast.getTextOfLatestToast());
        // One assertion covers uid, phone, name and the email saved in the "finder" preferences
        // file.
        assertEquals(UID1 + PHONE1 + "张三zhangsan@example.com", UserInfo.getMyUid(app) + UserInfo.getMyPhone(app)
                + UserInfo.getMyName(app) + app.getSharedPreferences("finder", 0).getString("email", null));
        assertTrue(UserInfo.getMyLoginPass(app));
        assertTrue(UserInfo.getCookie(app).startsWith("session="));
    }

    @Test
    public void formShowsErrorsAndEnablesTheButtonOnlyWhenValid() {
        LoginActivity a = open();
        EditText phone = a.findViewById(R.id.login_phone), password = a.findViewById(R.id.login_password);
        Button button = a.findViewById(R.id.login_button);
        assertFalse(button.isEnabled());
        // Ten digits, one short of the eleven the phone rule needs, so the phone field shows its
        // error.
        type(a, "1380000000", PASSWORD);
        assertEquals("请输入正确的11位手机号", phone.getError().toString());
        assertFalse(button.isEnabled());
        // Five characters is one below the six-to-31 password range.
        type(a, PHONE1, "12345");
        assertEquals("密码长度为6到31位", password.getError().toString());
        assertFalse(button.isEnabled());
        // 32 characters is one over the upper bound; the button stays disabled.
        type(a, PHONE1, "12345678901234567890123456789012");
        assertFalse(button.isEnabled());
        type(a, PHONE1, PASSWORD);
        assertTrue(button.isEnabled());
    }

    @Test
    public void failedLoginShowsWhyAndStaysLoggedOut() {
        LoginActivity a = open();
        type(a, PHONE1, "654321");
        a.findViewById(R.id.login_button).performClick();
        // A wrong password must give the credentials message, keep the button usable, store no uid
        // and open no screen.
        waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.findViewById(R.id.login_button).isEnabled());
        assertFalse(UserInfo.getMyLoginPass(app));
        assertNull(UserInfo.getMyUid(app));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Port 1 on loopback is where no server is expected to answer, so the second attempt
        // becomes the network-failure case.
        MyConfig.serverUrl = "http://127.0.0.1:1";
        a.findViewById(R.id.login_button).performClick();
        waitUntil(() -> "登录失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserInfo.getMyLoginPass(app));
    }

    @Test
    public void loggedInUserGoesStraightToTheMap() {
        // Logging in first stores a passing login flag, so opening the login screen must start the
        // map and finish at once.
        login(PHONE1);
        LoginActivity a = open();
        assertEquals(MapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
