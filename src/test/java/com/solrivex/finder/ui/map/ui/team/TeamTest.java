/*
 * Robolectric tests for the team screens: the Teams tab of MapActivity, TeamActivity,
 * TeamManageActivity, TeamInfoActivity and TeamMemberActivity. The setup resets the shared
 * MyLatLng statics. It then builds one fixture: user 1 creates team t1 and joins it, user 2 joins
 * and publishes a location, and user 1 logs in again. Helpers click list rows and return the
 * intent that was started, switch tabs, and open the target activity after checking the intent's
 * class. reopen and whileMainWaits check that reloaded rows reach the list only when the main
 * thread handles the reply. The tests also cover owner and member rights, dissolving a team,
 * deleting members and failed loads.
 */
package com.solrivex.finder.ui.map.ui.team;

import static com.solrivex.finder.utils.OkHttpHelper.getCookieActivity;
import static com.solrivex.finder.utils.OkHttpHelper.postCookieActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.add.AddTeamActivity;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.qr.QrScanActivity;
import com.solrivex.finder.ui.setting.EditInfoActivity;

import androidx.navigation.Navigation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TeamTest extends AppTest {
    /**
     * JSON body naming the fixture team, reused by member creation, team deletion and member
     * listing.
     */
    private static final String T1 = "{\"tuuid\":\"t1\"}";

    @Before
    public void team() throws Exception {
        // MyLatLng fields are static and outlive a test, so each one is reset. With the own
        // position at 39.90,116.40 and user 2 at 39.91,116.40, the member rows show 0米 for the
        // user and 1.1公里 for user 2, since 0.01° of latitude is about 1.11 km.
        MyLatLng.latLng = new LatLng(39.90, 116.40);
        MyLatLng.city = "北京市";
        MyLatLng.FocusLatLng = null;
        MyLatLng.isJump = 0;
        MyLatLng.teamName = "";
        login(PHONE1);
        postCookieActivity("/team/create", "{\"tuuid\":\"t1\",\"name\":\"徒步队\"}");
        postCookieActivity("/member/create", T1);
        login(PHONE2);
        postCookieActivity("/member/create", T1);
        publishLocation(UID2, 39.91, 116.40, "北京市");
        // Logging in as user 1 last means each test acts as the team's owner unless it logs in
        // again.
        login(PHONE1);
    }

    private static Intent click(RefreshListView list, int row) {
        // List positions are offset by one because position 0 is not a data row, so data row 0 is
        // clicked at position 1.
        list.performItemClick(null, row + 1, row + 1);
        // The started intent is read from the activity that hosts the list.
        return nextStarted((Activity) list.getContext());
    }

    private static MapActivity tab(ActivityController<MapActivity> c, int id) {
        ((BottomNavigationView) c.get().findViewById(R.id.nav_view)).setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Checking the target class first makes a wrong intent fail here, not as an odd failure
        // after the activity is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Returning to the screen reloads it: the rows change when the main thread takes the reply, not while a worker fills it. */
    private static void reopen(ActivityController<?> c, RefreshListView list, int shown, int after) throws InterruptedException {
        // shown is the row count before the reload and after the count the server now returns. For
        // example, 2 becomes 1 after a member is removed, and 1 becomes 2 after a team is created.
        c.pause().stop();
        whileMainWaits(c::restart);
        assertEquals(shown, rows(list).size());
        waitUntil(() -> rows(list).size() == after);
    }

    /**
     * Opens a screen for the fixture team t1, the only extra these screens need in these tests.
     */
    private static <T extends Activity> ActivityController<T> ofT1(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("tuuid", "t1")).setup();
    }

    @Test
    public void teamsTabListsMyTeamsRefreshesAndARowOpensTheTeam() throws Exception {
        MapActivity map = tab(Robolectric.buildActivity(MapActivity.class).setup(), R.id.navigation_team);
        RefreshListView list = map.findViewById(R.id.teamfragment_listview);
        // A team row reads name | 创建者:owner | with an empty last column.
        waitUntil(() -> rows(list).toString().equals("[徒步队 | 创建者:张三 | ]"));
        postCookieActivity("/team/create", "{\"tuuid\":\"t2\",\"name\":\"骑行队\"}");
        // While the main thread is held, the pulled reply must not reach the list yet, so it still
        // has 1 row; once the main thread runs, it grows to the 2 teams.
        whileMainWaits(() -> pull(list));
        assertEquals(1, rows(list).size());
        waitUntil(() -> rows(list).size() == 2);
        // After the reload the first row is still t1, so a click on row 0 carries tuuid t1.
        assertEquals("t1", click(list, 0).getStringExtra("tuuid"));
    }

    @Test
    public void teamsTabPullOnAnErrorPageSaysSoAndEndsTheRefresh() throws Exception {
        RefreshListView list = tab(Robolectric.buildActivity(MapActivity.class).setup(), R.id.navigation_team).findViewById(R.id.teamfragment_listview);
        waitUntil(() -> rows(list).size() == 1);
        // Both the HTML error page and a success body without its data array must end the pull as
        // a failure.
        serverAnswers(502, "<html>Bad Gateway</html>");
        pullFails(list);
        serverAnswers(200, "{\"code\":\"200\"}"); // a success without its data array
        pullFails(list);
    }

    @Test
    public void tappingATeamMemberFocusesTheHomeMapOnThem() {
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class).setup();
        RefreshListView teams = tab(c, R.id.navigation_team).findViewById(R.id.teamfragment_listview);
        waitUntil(() -> rows(teams).size() == 1);
        // Opens TeamActivity from the intent of the first team row, after checking that the intent
        // targets it.
        TeamActivity team = open(TeamActivity.class, click(teams, 0));
        RefreshListView list = team.findViewById(R.id.teamactivity_listview);
        // The member rows are the owner at 0米 and user 2 at 1.1公里, in that order.
        waitUntil(() -> rows(list).toString().equals("[张三 | 北京市 刚刚 | 0米, 李四 | 北京市 刚刚 | 1.1公里]"));
        // The map is stopped before the tap, so the focus the tap asks for is applied only when
        // the map resumes below.
        c.pause().stop();
        // Position 2 is the second data row, user 2.
        list.performItemClick(null, 2, 2);
        assertTrue(team.isFinishing());
        c.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_home, Navigation.findNavController(c.get(), R.id.nav_host_fragment).getCurrentDestination().getId());
        AMap aMap = ((MapView) c.get().findViewById(R.id.map)).getMap();
        // The camera target equals the location user 2 published in the setup, and isJump is back
        // to 0 once the map has acted on the jump.
        assertEquals(new LatLng(39.91, 116.40), aMap.getCameraPosition().target);
        assertEquals(0, MyLatLng.isJump);
    }

    @Test
    public void tappingAMemberWithoutLocationStillLeavesForTheMapWithoutFocus() throws Exception {
        // With no own fix, the own row shows 暂未位置信息 and no row shows a distance.
        MyLatLng.latLng = null;
        TeamActivity team = Robolectric.buildActivity(TeamActivity.class, new Intent().putExtra("tuuid", "t1")).setup().get();
        RefreshListView list = team.findViewById(R.id.teamactivity_listview);
        waitUntil(() -> rows(list).toString().equals("[张三 | 暂未位置信息 | , 李四 | 北京市 刚刚 | ]"));
        // Tapping the own row, which has no location, still finishes the screen and sets isJump to
        // 1 without a focus point.
        list.performItemClick(null, 1, 1);
        assertTrue(team.isFinishing());
        assertEquals(1, MyLatLng.isJump);
        assertNull(MyLatLng.FocusLatLng);
    }

    @Test
    public void teamScreenReloadShowsTheNewMembersOnTheMainThread() throws Exception {
        ActivityController<TeamActivity> c = ofT1(TeamActivity.class);
        RefreshListView list = c.get().findViewById(R.id.teamactivity_listview);
        waitUntil(() -> rows(list).size() == 2);
        // Removing member u1002 on the server must show up only after the screen is reopened,
        // dropping the list from 2 rows to 1.
        postCookieActivity("/member/delete", "{\"tuuid\":\"t1\",\"fuuid\":\"u1002\"}");
        reopen(c, list, 2, 1);
    }

    /**
     * Reaches team management the way a user does, through the me tab's team entry, and waits for
     * the single team row.
     */
    private static TeamManageActivity manageFromMeTab() {
        MapActivity map = tab(Robolectric.buildActivity(MapActivity.class).setup(), R.id.navigation_notifications);
        map.findViewById(R.id.team_layout).performClick();
        TeamManageActivity m = open(TeamManageActivity.class, nextStarted(map));
        waitUntil(() -> rows(m.findViewById(R.id.teammanageactivity_listview)).toString().equals("[徒步队 | 创建者:张三 | ]"));
        return m;
    }

    /**
     * The intent started by tapping the first managed team, used to open TeamInfoActivity as its
     * owner.
     */
    private static Intent teamInfo() {
        return click(manageFromMeTab().findViewById(R.id.teammanageactivity_listview), 0);
    }

    @Test
    public void teamManagementFromMeTabCreatesScansAndOpensTeamInfo() {
        TeamManageActivity manage = manageFromMeTab();
        // The create item must start AddTeamActivity, and the add item must start QrScanActivity.
        shadowOf(manage).clickMenuItem(R.id.team_create);
        assertEquals(AddTeamActivity.class.getName(), nextStarted(manage).getComponent().getClassName());
        shadowOf(manage).clickMenuItem(R.id.team_add);
        assertEquals(QrScanActivity.class.getName(), nextStarted(manage).getComponent().getClassName());
        Intent info = click(manage.findViewById(R.id.teammanageactivity_listview), 0);
        assertEquals(TeamInfoActivity.class.getName(), info.getComponent().getClassName());
        // The extras are joined into one string: tuuid t1, muuid u1001, tname 徒步队, a tphone equal
        // to the row's creator column, and ftype 2.
        assertEquals("t1 u1001 徒步队 创建者:张三 2", info.getStringExtra("tuuid") + " " + info.getStringExtra("muuid") + " "
                + info.getStringExtra("tname") + " " + info.getStringExtra("tphone") + " " + info.getIntExtra("ftype", 0));
    }

    @Test
    public void teamManagementReloadShowsTheNewTeamsOnTheMainThread() throws Exception {
        ActivityController<TeamManageActivity> c = Robolectric.buildActivity(TeamManageActivity.class).setup();
        RefreshListView list = c.get().findViewById(R.id.teammanageactivity_listview);
        waitUntil(() -> rows(list).size() == 1);
        postCookieActivity("/team/create", "{\"tuuid\":\"t2\",\"name\":\"骑行队\"}");
        reopen(c, list, 1, 2);
    }

    /**
     * Taps a row of the info screen, types the value into the edit screen it starts, and saves,
     * then waits until that screen finishes.
     */
    private static void edit(Activity from, int row, String value) {
        from.findViewById(row).performClick();
        EditInfoActivity e = open(EditInfoActivity.class, nextStarted(from));
        ((EditText) e.findViewById(R.id.edit_info_value)).setText(value);
        e.findViewById(R.id.edit_info_save).performClick();
        waitUntil(e::isFinishing);
    }

    /**
     * Needs a dialog to have been shown already; it confirms the latest one.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void confirm(int row, Activity a) {
        a.findViewById(row).performClick();
        yes();
    }

    @Test
    public void ownerRenamesTeamAndNicknameOpensMembersAndDissolves() throws Exception {
        ActivityController<TeamInfoActivity> c = Robolectric.buildActivity(TeamInfoActivity.class, teamInfo()).setup();
        TeamInfoActivity info = c.get();
        // The owner's screen hides the unfollow row.
        assertEquals(View.GONE, info.findViewById(R.id.info_layout_cancel).getVisibility());
        waitUntil(() -> text(info, R.id.info__my_name).equals("张三"));

        edit(info, R.id.info_layout_team_name, "登山队");
        edit(info, R.id.info_layout_my_name, "队长");
        // A full stop and restart makes the screen load again; the team name is shown at once,
        // while the nickname arrives later and is awaited.
        c.pause().stop().restart().resume();
        assertEquals("登山队", text(info, R.id.info__tema_name));
        waitUntil(() -> text(info, R.id.info__my_name).equals("队长"));
        // The new name is also stored on the server, not just shown on the screen.
        assertTrue(getCookieActivity("/team/teams").contains("登山队"));

        info.findViewById(R.id.info_layout_team_member).performClick();
        assertEquals("t1", open(TeamMemberActivity.class, nextStarted(info)).getIntent().getStringExtra("tuuid"));

        // Dissolving asks for confirmation, then finishes the screen and removes t1 from the
        // user's teams on the server.
        confirm(R.id.info_layout_deleted, info);
        waitUntil(info::isFinishing);
        assertEquals("徒步队团队解散成功", ShadowToast.getTextOfLatestToast());
        assertFalse(getCookieActivity("/team/teams").contains("t1"));
    }

    @Test
    public void memberSeesOnlyNicknameAndUnfollowRowsAndUnfollows() throws Exception {
        // As user 2, a plain member, the screen must hide rename, member list and dissolve, and
        // show only the nickname and unfollow rows.
        login(PHONE2);
        TeamInfoActivity info = open(TeamInfoActivity.class, teamInfo());
        for (int row : new int[]{R.id.info_layout_team_name, R.id.info_layout_team_member, R.id.info_layout_deleted})
            assertEquals(View.GONE, info.findViewById(row).getVisibility());
        waitUntil(() -> text(info, R.id.info__my_name).equals("李四"));
        confirm(R.id.info_layout_cancel, info);
        waitUntil(info::isFinishing);
        assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
        assertFalse(getCookieActivity("/team/teams").contains("t1"));
    }

    @Test
    public void ownerOutsideTheTeamHasNoNicknameRowAndAFailedDissolveStays() throws Exception {
        // The owner first leaves t1 as a member, so the screen must hide the nickname row.
        postCookieActivity("/member/delete", "{\"tuuid\":\"t1\",\"fuuid\":\"u1001\"}");
        TeamInfoActivity info = Robolectric.buildActivity(TeamInfoActivity.class, new Intent().putExtra("tuuid", "t1")
                .putExtra("muuid", UID1).putExtra("tname", "徒步队")).setup().get();
        waitUntil(() -> info.findViewById(R.id.info_layout_my_name).getVisibility() == View.GONE);
        // The team is deleted on the server before the dissolve tap, so that tap must fail: it
        // shows a toast and the screen stays open.
        postCookieActivity("/team/delete", T1);
        confirm(R.id.info_layout_deleted, info);
        waitUntil(() -> "解散团队失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(info.isFinishing());
    }

    @Test
    public void teamMembersListWithLocationsAndDeletingOneAsksAndReloads() throws Exception {
        TeamInfoActivity info = open(TeamInfoActivity.class, teamInfo());
        info.findViewById(R.id.info_layout_team_member).performClick();
        TeamMemberActivity members = open(TeamMemberActivity.class, nextStarted(info));
        RefreshListView list = members.findViewById(R.id.teammemberactivity_listview);
        waitUntil(() -> rows(list).toString().equals("[张三 | 北京市 刚刚 | 0米, 李四 | 北京市 刚刚 | 1.1公里]"));
        // A tap on user 2's row asks first, with a dialog title that names the member.
        list.performItemClick(null, 2, 2);
        assertEquals("确定删除成员 李四 吗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        whileMainWaits(() -> { // the dialog's click runs on the main looper, the delete and reload after it
            yes();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // While the main thread is held after the confirm, the list keeps both members; it drops
        // to the owner only afterwards.
        assertEquals(2, rows(list).size());
        waitUntil(() -> rows(list).toString().equals("[张三 | 北京市 刚刚 | 0米]"));
        // The server's member list for t1 no longer holds user 2.
        assertFalse(postCookieActivity("/member/team", T1).contains(UID2));

        // The owner is removed on the server, then the own row is deleted; that delete must show
        // the failure toast.
        postCookieActivity("/member/delete", "{\"tuuid\":\"t1\",\"fuuid\":\"u1001\"}");
        list.performItemClick(null, 1, 1);
        yes();
        waitUntil(() -> "成员删除失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void membersScreenBeforeTheFirstFixListsMembers() {
        // Without an own fix, members are still listed, with no distances.
        MyLatLng.latLng = null;
        RefreshListView list = ofT1(TeamMemberActivity.class).get().findViewById(R.id.teammemberactivity_listview);
        waitUntil(() -> rows(list).toString().equals("[张三 | 暂未位置信息 | , 李四 | 北京市 刚刚 | ]"));
    }

    @Test
    public void membersPullWithTheNetworkDownSaysSoAndEndsTheRefresh() {
        RefreshListView list = ofT1(TeamMemberActivity.class).get().findViewById(R.id.teammemberactivity_listview);
        waitUntil(() -> rows(list).toString().equals("[张三 | 北京市 刚刚 | 0米, 李四 | 北京市 刚刚 | 1.1公里]"));
        // With the server unreachable, a pull must report the failure and end the refresh.
        serverUnreachable();
        pullFails(list);
    }
}
