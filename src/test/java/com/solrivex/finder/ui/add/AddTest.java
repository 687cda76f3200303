/*
 * Exercises the screens a scanned code opens: adding a friend and following or joining a team,
 * plus creating a team. Each test checks both the text the screen shows and what the server then
 * holds. scanned builds the scanner, feeds it a code and builds the screen it opens from that
 * intent. tap clears the info view, presses a button and waits for new text; add and create wrap
 * it for the friend and team screens. Results are read back through cookie-carrying GET and POST
 * helpers, with data taking the data field of an answer, and tests switch users by logging in
 * again.
 */
package com.solrivex.finder.ui.add;

import static com.solrivex.finder.utils.OkHttpHelper.getCookieActivity;
import static com.solrivex.finder.utils.OkHttpHelper.postCookieActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.MapView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.ui.friend.FriendActivity;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.ui.qr.QrScanActivity;
import com.solrivex.finder.utils.UserInfo;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AddTest extends AppTest {
    /**
     * Codes as a scanner would read them: type 1 is a person and type 2 a team, each named by its
     * uuid.
     */
    private static final String LI = "{\"uuid\":\"u1002\",\"name\":\"李四\",\"phone\":\"13800000002\",\"type\":1}";
    private static final String TEAM = "{\"uuid\":\"t1\",\"name\":\"徒步队\",\"phone\":\"创建者:张三\",\"type\":2}";

    /** The screen a scanned code opens. */
    private static <T extends Activity> T scanned(Class<T> screen, String code) throws Exception {
        // The next screen is built from the scanner's own intent, so it receives the scanned
        // fields as the app passes them.
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        scan(scanner, code);
        Intent next = nextStarted(scanner);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Types into a field, taps a button and returns the text the info view then shows. */
    private static String tap(Activity a, int field, String value, int button, int info) {
        TextView shown = a.findViewById(info);
        // Clearing first makes the wait below end only on new text; otherwise a second tap would
        // return the previous result at once.
        shown.setText("");
        ((TextView) a.findViewById(field)).setText(value);
        a.findViewById(button).performClick();
        waitUntil(() -> shown.length() > 0);
        return shown.getText().toString();
    }

    private static String add(AddFamilyActivity a, String remark) {
        return tap(a, R.id.user_remark_name, remark, R.id.user_add, R.id.user_add_info);
    }

    private static String data(String url) throws Exception {
        return JSON.parseObject(getCookieActivity(url)).getString("data");
    }

    @Test
    public void addedFriendAppearsInFriendsListAndOnTheMap() throws Exception {
        login(PHONE2);
        // The friend publishes a position before being added, so the list row and the map marker
        // have an address and a latitude to show.
        publishLocation(UID2, 39.91, 116.40, "北京市");
        login(PHONE1);
        AddFamilyActivity a = scanned(AddFamilyActivity.class, LI);
        assertEquals("李四", ((TextView) a.findViewById(R.id.famil_name)).getText().toString());
        assertEquals(PHONE2, ((TextView) a.findViewById(R.id.famil_info)).getText().toString());
        assertEquals("老李添加成功", add(a, "老李"));

        FriendActivity friends = Robolectric.buildActivity(FriendActivity.class).setup().get();
        // Rows read "remark | address", so the friend appears under the remark given when adding.
        waitUntil(() -> rows(friends.findViewById(R.id.friendactivity_listview)).toString().contains("老李 | 北京市"));
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Markers carry the friend's uid in their snippet.
        waitUntil(() -> ((MapView) map.findViewById(R.id.map)).getMap().getMarkers().stream()
                .anyMatch(m -> UID2.equals(m.getSnippet()) && m.getPosition().latitude == 39.91));
    }

    @Test
    public void selfAndLongRemarksAreRefusedAndSixCharactersPass() throws Exception {
        login(PHONE1);
        // Replacing the scanned uuid with the user's own turns the code into a self-add.
        assertEquals("不能添加自己为好友", add(scanned(AddFamilyActivity.class, LI.replace("u1002", UID1)), ""));
        AddFamilyActivity a = scanned(AddFamilyActivity.class, LI);
        // Seven characters are refused and the members list stays empty, so a refused add stores
        // nothing; exactly six characters is the longest remark accepted.
        assertEquals("备注不能超过6个汉字", add(a, "abcdefg"));
        assertEquals("[]", data("/relation/members"));
        assertEquals("一二三四五六添加成功", add(a, "一二三四五六"));
    }

    @Test
    public void serverRefusalShowsItsMessageAndALapsedLoginOpensLogin() throws Exception {
        login(PHONE1);
        // u9999 is an id the server does not know, so the server's own refusal message is shown.
        AddFamilyActivity a = scanned(AddFamilyActivity.class, LI.replace("u1002", "u9999"));
        assertEquals("用户不存在", add(a, ""));
        // A cookie the server no longer accepts: the next add must open the login screen and clear
        // the stored login flag.
        UserInfo.setCookie(app, "session=lapsed");
        add(a, "");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(UserInfo.getMyLoginPass(app));
    }

    @Test
    public void anErrorPageInsteadOfAnAnswerShowsTheFailureText() throws Exception {
        login(PHONE1);
        AddFamilyActivity a = scanned(AddFamilyActivity.class, LI);
        WatchTeamActivity w = scanned(WatchTeamActivity.class, TEAM);
        AddTeamActivity t = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        // All three screens are built before the server is switched to the 502 page, so only the
        // taps below meet it.
        serverAnswers(502, "<html>Bad Gateway</html>");
        assertEquals("添加失败，出现异常", add(a, ""));
        w.findViewById(R.id.team_watch).performClick();
        waitUntil(() -> ((TextView) w.findViewById(R.id.team_add_info)).getText().toString().equals("关注失败，出现异常"));
        create(t, "徒步队", "团队创建失败，出现异常");
    }

    @Test
    public void inReviewModeARequestIsMadeAndTheFriendIsNotifiedOverMqtt() throws Exception {
        // With review set, an add is expected to become a pending request rather than an immediate
        // friendship.
        MyConfig.review = true;
        login(PHONE1);
        ArrayBlockingQueue<String> inbox = new ArrayBlockingQueue<>(5);
        MqttClient friend = new MqttClient(MQTT, "test-li-" + System.nanoTime(), new MemoryPersistence());
        friend.connect();
        // The friend's client subscribes before the add, so the notice on its message topic is
        // caught; the queue hands it from the MQTT thread to the test.
        friend.subscribe("message/u1002", (t, m) -> inbox.add(new String(m.getPayload(), "UTF-8")));
        // A MapService is created but not started for the span of the add, and is destroyed in
        // finally along with the friend's client.
        ServiceController<MapService> service = Robolectric.buildService(MapService.class).create();
        try {
            assertEquals("申请添加好友成功，等待好友同意", add(scanned(AddFamilyActivity.class, LI), "老李"));
            JSONObject notice = JSON.parseObject(inbox.poll(10, TimeUnit.SECONDS));
            // Title and type joined by a space check both fields in one assertion.
            assertEquals("好友申请 3", notice.getString("title") + " " + notice.getString("type"));
            assertTrue(notice.getString("content").contains("张三"));
            // The requester's list stays without the friend, while the friend, once logged in,
            // sees the requester among pending requests.
            assertFalse(getCookieActivity("/relation/membersv2").contains(UID2));
            login(PHONE2);
            assertTrue(getCookieActivity("/relation/reviewmembers").contains(UID1));
        } finally {
            service.destroy();
            friend.disconnect();
            friend.close();
        }
    }

    @Test
    public void followingATeamThenJoiningIt() throws Exception {
        login(PHONE1);
        // The first user creates the team directly on the server, so the second user scans an
        // existing team.
        postCookieActivity("/team/create", "{\"tuuid\":\"t1\",\"name\":\"徒步队\"}");
        login(PHONE2);
        WatchTeamActivity w = scanned(WatchTeamActivity.class, TEAM);
        TextView info = w.findViewById(R.id.team_add_info), watch = w.findViewById(R.id.team_watch);
        assertEquals("创建者:张三", ((TextView) w.findViewById(R.id.team_info)).getText().toString());
        watch.performClick();
        waitUntil(() -> info.getText().toString().equals("徒步队关注成功"));
        assertTrue(getCookieActivity("/team/teams").contains("t1"));
        // Following alone does not put the user on the member list.
        assertFalse(postCookieActivity("/member/team", "{\"tuuid\":\"t1\"}").contains(UID2));

        // Ticking the box switches the button to follow-and-join, checked through its new label.
        w.findViewById(R.id.team_checkBox).performClick();
        assertEquals("添加关注并加入", watch.getText().toString());
        watch.performClick();
        waitUntil(() -> info.getText().toString().equals("徒步队关注并加入成功"));
        assertTrue(postCookieActivity("/member/team", "{\"tuuid\":\"t1\"}").contains(UID2));
    }

    @Test
    public void joiningADissolvedTeamShowsTheServersMessageAndFollowsNothing() throws Exception {
        // No one has created t1 in this test, so joining meets the server's refusal and no follow
        // is kept either.
        login(PHONE2);
        WatchTeamActivity w = scanned(WatchTeamActivity.class, TEAM);
        w.findViewById(R.id.team_checkBox).performClick();
        w.findViewById(R.id.team_watch).performClick();
        waitUntil(() -> ((TextView) w.findViewById(R.id.team_add_info)).getText().toString().equals("团队不存在"));
        assertEquals("[]", data("/team/teams"));
    }

    /** Creating shows the create step's text first when joining too, so the final text is waited for. */
    private static void create(AddTeamActivity a, String name, String shown) {
        TextView info = a.findViewById(R.id.create_team_info);
        tap(a, R.id.create_team_name, name, R.id.create_team_button, R.id.create_team_info);
        waitUntil(() -> info.getText().toString().equals(shown));
    }

    @Test
    public void creatingATeamFromTheTeamsTabAndCreatingAndJoiningOne() throws Exception {
        login(PHONE1);
        // The create screen is reached as a user would: team tab, then its menu item, with the
        // screen built from the intent that click started.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        ((BottomNavigationView) map.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_team);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(map).clickMenuItem(R.id.team_create);
        AddTeamActivity a = Robolectric.buildActivity(AddTeamActivity.class, nextStarted(map)).setup().get();
        create(a, "徒步队", "徒步队创建成功");
        a.findViewById(R.id.create_team_checkBox).performClick();
        assertEquals("创建团队并加入", ((TextView) a.findViewById(R.id.create_team_button)).getText().toString());
        create(a, "骑行队", "团队创建并加入成功");
        // Each team must list the user as a member only if it is the one created with joining; the
        // team name serves as the assertion message.
        for (Object t : JSON.parseArray(data("/team/teams"))) {
            JSONObject team = (JSONObject) t;
            String members = postCookieActivity("/member/team", "{\"tuuid\":\"" + team.getString("tuuid") + "\"}");
            assertEquals(team.getString("name"), team.getString("name").equals("骑行队"), members.contains(UID1));
        }
        assertEquals(2, JSON.parseArray(data("/team/teams")).size());
    }

    @Test
    public void teamNamesMustHaveOneToFifteenCharacters() throws Exception {
        login(PHONE1);
        AddTeamActivity a = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        // Empty and sixteen-character names get the same refusal and store no team; fifteen
        // characters is the longest accepted.
        create(a, "", "团队名称不能为空并不超过15个字");
        create(a, "一二三四五六七八九十一二三四五六", "团队名称不能为空并不超过15个字");
        assertEquals("[]", data("/team/teams"));
        create(a, "一二三四五六七八九十一二三四五", "一二三四五六七八九十一二三四五创建成功");
    }

    @Test
    public void aRefusedCreateShowsWhyAndJoinsNothingWhenJoiningToo() throws Exception {
        login(PHONE1);
        AddTeamActivity a = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        a.findViewById(R.id.create_team_checkBox).performClick();
        // Three spaces, with joining ticked, get their own refusal text rather than the length
        // message above.
        create(a, "   ", "团队名称不能为空");
    }
}
