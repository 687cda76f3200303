/*
 * Checks QR codes in both directions. The screens that show a code are opened the way a user
 * reaches them, and the bitmap is decoded with ZXing and compared as parsed JSON. Scanned texts
 * fed to the scanner screen must lead to the add-friend or watch-team screen, with string extras.
 * Personal codes carry type 1 and team codes type 2; other texts must only raise a toast while
 * scanning goes on. Screens reached from another screen are built from the intent that screen
 * started, taken through nextStarted, so extras pass exactly as the app set them.
 */
package com.solrivex.finder.ui.qr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.add.AddFamilyActivity;
import com.solrivex.finder.ui.add.WatchTeamActivity;
import com.solrivex.finder.ui.friend.FriendActivity;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.ui.map.ui.team.TeamInfoActivity;
import com.solrivex.finder.utils.OkHttpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class QrTest extends AppTest {

    /**
     * Requires the image view to hold a BitmapDrawable. The pixels are copied row by row with
     * stride w, wrapped as a luminance source and binarised before QRCodeReader runs, which throws
     * if it finds no code.
     */
    static String decode(QrActivity a) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    private static MapActivity tab(int id) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        ((BottomNavigationView) map.findViewById(R.id.nav_view)).setSelectedItemId(id);
        // Idling the main looper lets the tab switch and its fragment finish before the caller
        // looks up views in it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return map;
    }

    @Test
    public void myCodeFromMeTabDecodesToMyUuidNamePhoneAndType1() throws Exception {
        login(PHONE1);
        MapActivity map = tab(R.id.navigation_notifications);
        map.findViewById(R.id.qrcode_layout).performClick();
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, nextStarted(map)).setup().get();
        assertEquals("张三", ((TextView) qr.findViewById(R.id.qr_name)).getText().toString());
        // Comparing parsed objects makes the check independent of key order and spacing in the
        // encoded text.
        assertEquals(JSON.parseObject("{\"uuid\":\"u1001\",\"name\":\"张三\",\"phone\":\"13800000001\",\"type\":1}"), JSON.parseObject(decode(qr)));
    }

    @Test
    public void teamCodeFromTeamInfoDecodesToTeamIdNameInfoAndType2() throws Exception {
        login(PHONE1);
        // The team must exist on the server before its info screen is opened; the extras then give
        // the id, name and creator text that the code is expected to carry.
        OkHttpHelper.postCookieActivity("/team/create", "{\"tuuid\":\"t1\",\"name\":\"徒步队\"}");
        TeamInfoActivity info = Robolectric.buildActivity(TeamInfoActivity.class, new Intent().putExtra("tuuid", "t1")
                .putExtra("muuid", UID1).putExtra("tname", "徒步队").putExtra("ftype", 2).putExtra("tphone", "创建者:张三")).setup().get();
        info.findViewById(R.id.info_layout_qr).performClick();
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, nextStarted(info)).setup().get();
        // The team code reuses the personal layout: uuid holds the team id, phone holds the
        // creator text from tphone, and type 2 comes from ftype.
        assertEquals(JSON.parseObject("{\"uuid\":\"t1\",\"name\":\"徒步队\",\"phone\":\"创建者:张三\",\"type\":2}"), JSON.parseObject(decode(qr)));
    }

    @Test
    public void scanningAFriendsCodeFromFriendsOpensAddFamilyWithStringExtras() throws Exception {
        login(PHONE2);
        // Built with only ftype 1, the screen encodes the logged-in user, so logging in as the
        // second user first yields that user's code. The next login switches to the first user,
        // who scans it.
        String code = decode(Robolectric.buildActivity(QrActivity.class, new Intent().putExtra("ftype", 1)).setup().get());
        login(PHONE1);
        FriendActivity friends = Robolectric.buildActivity(FriendActivity.class).setup().get();
        // The friends screen's first options item opens the scanner.
        friends.onOptionsItemSelected(shadowOf(friends).getOptionsMenu().getItem(0));
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, nextStarted(friends)).setup().get();
        scan(scanner, code);
        Intent add = nextStarted(scanner);
        assertEquals(AddFamilyActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(UID2, add.getStringExtra("fuuid"));
        assertEquals("李四", add.getStringExtra("fname"));
        assertEquals(PHONE2, add.getStringExtra("fphone"));
        // ftype arrives as the string "1", not an int, even though the code holds a number.
        assertEquals("1", add.getStringExtra("ftype"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scanningATeamCodeFromTeamsTabOpensWatchTeam() throws Exception {
        login(PHONE2);
        MapActivity map = tab(R.id.navigation_team);
        // The team tab's add menu item opens the scanner; the text scanned next names team t1 with
        // type 2.
        shadowOf(map).clickMenuItem(R.id.team_add);
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, nextStarted(map)).setup().get();
        scan(scanner, "{\"uuid\":\"t1\",\"name\":\"徒步队\",\"phone\":\"创建者:张三\",\"type\":2}");
        Intent watch = nextStarted(scanner);
        assertEquals(WatchTeamActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("t1", watch.getStringExtra("fuuid"));
        assertEquals("创建者:张三", watch.getStringExtra("fphone"));
        assertEquals("2", watch.getStringExtra("ftype"));
    }

    @Test
    public void foreignCodesShowTheMessageOnceAndScanningGoesOn() throws Exception {
        login(PHONE1);
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        scan(scanner, "https://example.com/x");
        scan(scanner, "https://example.com/x");
        scan(scanner, "{\"uuid\":\"u1002\",\"type\":3}");
        scan(scanner, "{\"name\":\"李四\",\"type\":1}");
        // Four foreign scans give three toasts: the second, identical URL raises none, while the
        // type-3 code and the code without a uuid each raise one.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("不是有效的二维码", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        assertNull(shadowOf(scanner).getNextStartedActivity().getComponent()); // only the camera permission request
        assertNull(shadowOf(scanner).getNextStartedActivity());
        // A code with uuid, name and type 1 but no phone is accepted; the missing phone reaches
        // the extras as the text "null".
        scan(scanner, "{\"uuid\":\"u1002\",\"name\":\"李四\",\"type\":1}");
        Intent add = nextStarted(scanner);
        assertEquals("null", add.getStringExtra("fphone"));
        assertTrue(scanner.isFinishing());
    }
}
