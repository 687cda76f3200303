/*
 * Covers the main screen after login: its bottom tabs swap the fragment shown in the navigation
 * host, and opening the map or a time-tick broadcast starts MapService. The second test calls
 * OnLineBroadcastReceiver directly against a faked list of running services.
 */
package com.solrivex.finder.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.service.OnLineBroadcastReceiver;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.ui.map.ui.home.HomeFragment;
import com.solrivex.finder.ui.map.ui.notifications.NotificationsFragment;
import com.solrivex.finder.ui.map.ui.team.TeamFragment;
import com.solrivex.finder.utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

public class MapActivityTest extends AppTest {

    /**
     * The navigation host keeps the current destination as its child manager's primary navigation
     * fragment, so this returns the fragment on screen.
     */
    private Fragment shown(MapActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private Intent nextService() {
        // A one-slot array lets the lambda keep the intent it polled, since captured locals must
        // be effectively final; each getNextStartedService call consumes the next queued intent,
        // so the one found is the one returned.
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf((Application) app).getNextStartedService()) != null);
        return started[0];
    }

    /** After login the map tab shows, the tabs switch, and each minute tick starts MapService. */
    @Test
    public void mainScreenTabsAndTimeTick() {
        login(PHONE1);
        // The intent LoginActivity starts for a stored login builds MapActivity, as in the real
        // launch.
        Intent open = nextStarted(Robolectric.buildActivity(LoginActivity.class).setup().get());
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, open).setup();
        MapActivity activity = c.get();
        waitUntil(() -> shown(activity) instanceof HomeFragment);
        // Opening the map must itself start MapService; taking that intent here lets the tick's
        // own start be checked separately.
        assertEquals(MapService.class.getName(), nextService().getComponent().getClassName());

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_team);
        waitUntil(() -> shown(activity) instanceof TeamFragment);
        nav.setSelectedItemId(R.id.navigation_notifications);
        waitUntil(() -> shown(activity) instanceof NotificationsFragment);

        // Sent through the app, so the broadcast reaches the receiver the running screen
        // registered.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(MapService.class.getName(), nextService().getComponent().getClassName());
        c.pause().stop().destroy();
    }

    /** The tick starts nothing while MapService runs or when no user is stored. */
    @Test
    public void timeTickStartsOnlyAMissingServiceForAStoredUser() {
        login(PHONE1);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MapService.class);
        // The shadow ActivityManager now lists MapService among running services, which the
        // receiver must see before deciding to start it.
        shadowOf(am).setServices(Collections.singletonList(running));
        Intent tick = new Intent(Intent.ACTION_TIME_TICK);
        new OnLineBroadcastReceiver().onReceive(app, tick);
        assertNull(shadowOf((Application) app).getNextStartedService());

        shadowOf(am).setServices(Collections.emptyList());
        // Running list emptied but uid cleared: the second call checks the stored-user condition
        // alone.
        UserInfo.setMyUid(app, null);
        new OnLineBroadcastReceiver().onReceive(app, tick);
        assertNull(shadowOf((Application) app).getNextStartedService());
    }
}
