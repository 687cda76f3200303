/*
 * Checks the onboarding screen that the service notification opens. Each of its three rows asks
 * for location, storage or notification access and relabels itself once that access exists, and
 * its button moves on to login. The intent comes from MapService's real foreground notification.
 * Titles are read after a pause and resume, because each grant is applied on the application
 * shadow rather than through the screen. A second test covers a refused request, and the case
 * where everything is already granted and the screen goes straight to login.
 */
package com.solrivex.finder.ui.permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartPermissionsTest extends AppTest {
    /**
     * The pairs are listed in the order the rows request them, which assertArrayEquals checks.
     */
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION, FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE, READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /** The intent behind the service notification's tap. */
    private Intent fromServiceNotification() {
        login(PHONE1);
        ServiceController<MapService> service = Robolectric.buildService(MapService.class).create();
        // Unwraps the notification's content PendingIntent through two shadows to get the Intent
        // it would fire; the service is destroyed right after, since only that intent is needed.
        Intent intent = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        service.destroy();
        return intent;
    }

    private static void grant(String... permissions) {
        // Grants on the application shadow, so the screen sees the permissions on its next check;
        // the request a row made is never answered itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static String text(StartPermissionsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationOpensOnboardingWhoseRowsAskAndTheButtonOpensLogin() {
        Intent intent = fromServiceNotification();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are switched off before setup, so that row starts ungranted, and an alert
        // dialog is expected to be showing right after setup.
        shadowOf(nm).setNotificationsEnabled(false);
        ActivityController<StartPermissionsActivity> c = Robolectric.buildActivity(StartPermissionsActivity.class, intent).setup();
        StartPermissionsActivity a = c.get();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        a.findViewById(R.id.permission_group01).performClick();
        // The location row requests coarse and fine location together, in that order.
        assertArrayEquals(new String[]{COARSE, FINE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        grant(COARSE, FINE);
        c.pause().resume();
        assertEquals("已获取位置权限", text(a, R.id.permission_title01));

        a.findViewById(R.id.permission_group02).performClick();
        assertArrayEquals(new String[]{WRITE, READ}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        grant(WRITE, READ);
        c.pause().resume();
        assertEquals("已获取存储空间权限", text(a, R.id.permission_title02));

        a.findViewById(R.id.permission_group03).performClick();
        // Notification access is not a runtime permission here, so its row opens the system's app
        // notification settings, which the application shadow records as a started activity.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(nm).setNotificationsEnabled(true);
        c.pause().resume();
        assertEquals("已获取通知权限", text(a, R.id.permission_title03));

        a.findViewById(R.id.permission_button).performClick();
        // Pressing the button starts LoginActivity and finishes this screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedRowStaysAndEverythingGrantedGoesStraightToLogin() {
        Intent intent = fromServiceNotification();
        ActivityController<StartPermissionsActivity> c = Robolectric.buildActivity(StartPermissionsActivity.class, intent).setup();
        // The request is never granted, so after pause and resume the title must still read
        // "点击获取位置权限" (tap to get location access), and the screen stays open.
        c.get().findViewById(R.id.permission_group01).performClick();
        c.pause().resume();
        assertEquals("点击获取位置权限", text(c.get(), R.id.permission_title01));
        assertFalse(c.get().isFinishing());

        // Notifications were never disabled in this test, so granting the four permissions leaves
        // nothing to ask; a fresh screen must start login at once and finish.
        grant(COARSE, FINE, WRITE, READ);
        StartPermissionsActivity again = Robolectric.buildActivity(StartPermissionsActivity.class, intent).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
