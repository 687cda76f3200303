/*
 * Robolectric tests for the VIP centre and the purchase-record list. The tests create orders
 * directly through the /alipay/orderinfo endpoint, mark them paid on the test server and confirm
 * them through /alipay/update; the screens are then opened to check that status, expiry and
 * records follow. Other tests place an order from the pay dialog, where the payment ends unpaid
 * and the order is removed, and cover WeChat being absent, the feedback mail, pull to refresh and
 * failed loads. The first test restarts the server with edited data and repoints
 * MyConfig.serverUrl to it.
 */
package com.solrivex.finder.ui.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.utils.AESEncrypt;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import stubserver.ApiServer;

public class VipTest extends AppTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String day(Calendar c) {
        // yyyy-MM-dd in the default time zone, the form in which the screens show expiry and
        // purchase days.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** The stand-in's answer to confirming an order: 402 unpaid, 404 no such order. */
    private String confirm(String orderId) throws Exception {
        // Returns the reply's "code" field as a string; a paid order gives "200" in the tests
        // below.
        return JSON.parseObject(OkHttpHelper.postCookieActivity("/alipay/update", "{\"orderId\":\"" + orderId + "\"}")).getString("code");
    }

    private Dialog payDialog(PayActivity a) {
        a.findViewById(R.id.product_buy).performClick();
        // The buy button opens a dialog, which is taken from the shadow's latest one.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void vipCentreShowsStatusAndPriceAndUnpaidAlipayOrderIsDeleted() throws Exception {
        // Restarts the server on a free port with a copy of the accounts data whose first product
        // costs 198; the serverUrl update points the app at that new port.
        server.stop();
        JSONObject data = JSON.parseObject(Files.readString(Path.of("stubs/server/accounts.json")));
        data.getJSONArray("products").getJSONObject(0).put("price", 198);
        File f = File.createTempFile("accounts", ".json");
        f.deleteOnExit();
        Files.writeString(f.toPath(), data.toJSONString());
        server = ApiServer.start(0, MQTT, f);
        MyConfig.serverUrl = "http://127.0.0.1:" + server.port();
        login(PHONE1);
        PayActivity a = Robolectric.buildActivity(PayActivity.class).setup().get();
        // The price is shown with two decimals and a per-year suffix.
        waitUntil(() -> text(a, R.id.vip_info2).equals("未开通") && text(a, R.id.product_price).equals("¥198.00/年"));
        assertEquals("张三", text(a, R.id.vip_name));
        Dialog d = payDialog(a);
        assertEquals("¥198.00", ((TextView) d.findViewById(R.id.pay_method_price)).getText().toString());
        // Alipay is preselected in the pay dialog.
        assertTrue(((RadioButton) d.findViewById(R.id.pay_radioButton_zfb)).isChecked());
        d.findViewById(R.id.pay_method_submit).performClick();
        // orderId is private, so it is read by reflection; "0" means no order has been placed yet.
        java.lang.reflect.Field order = PayActivity.class.getDeclaredField("orderId");
        order.setAccessible(true);
        long end = System.currentTimeMillis() + 15000;
        // The unpaid answer is handled on the main looper, which stays still here: the order exists.
        while (order.get(a).equals("0") || !confirm((String) order.get(a)).equals("402")) {
            assertTrue("order not placed", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        String id = (String) order.get(a);
        // Once waitUntil lets the unpaid result be handled, the order must disappear, so
        // confirming it gives 404; checked exceptions are rethrown as AssertionError because the
        // lambda cannot throw them.
        waitUntil(() -> {
            try {
                return confirm(id).equals("404");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("未开通", text(a, R.id.vip_info2));
    }

    @Test
    public void weChatMissingAndQuestionMailWithOrWithoutMailApp() {
        login(PHONE1);
        PayActivity a = Robolectric.buildActivity(PayActivity.class).setup().get();
        Dialog d = payDialog(a);
        d.findViewById(R.id.pay_group_wx).performClick();
        // Choosing the WeChat row unchecks Alipay.
        assertFalse(((RadioButton) d.findViewById(R.id.pay_radioButton_zfb)).isChecked());
        d.findViewById(R.id.pay_method_submit).performClick();
        assertEquals("未安装微信，请使用支付宝支付", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());

        a.findViewById(R.id.open_vip_question).performClick();
        // With no app able to handle a mailto send, a toast is shown instead of starting an
        // activity.
        assertEquals("未找到邮箱类APP", ShadowToast.getTextOfLatestToast());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // Registers an activity with a SENDTO, DEFAULT and mailto filter so the same tap now
        // resolves and starts the mail intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        a.findViewById(R.id.open_vip_question).performClick();
        Intent sent = nextStarted(a);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:feedback@mail.example", sent.getDataString());
        assertEquals("找你开通会员问题反馈", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void paidOrderShowsExpiryAndRecordsFromMenu() throws Exception {
        login(PHONE1);
        String id = UUID.generateOrderId();
        // The encrypt field is AESEncrypt applied to a pipe-joined string built from the same
        // order id and the count of 1.
        OkHttpHelper.postCookieActivity("/alipay/orderinfo", "{\"orderId\":\"" + id + "\",\"title\":\"找你会员年费\",\"comment\":\"找你会员1年\",\"count\":1,"
                + "\"unit\":\"年\",\"price\":168.00,\"device\":\"ZFB\",\"encrypt\":\"" + AESEncrypt.encrypt("order|" + id + "|1|年|0") + "\"}");
        // markPaid must find the order; confirming it then gives 200.
        assertTrue(server.markPaid(id));
        assertEquals("200", confirm(id));
        Calendar c = Calendar.getInstance();
        String today = day(c);
        // The calendar is moved one year ahead before the lambda reads it, so the expected expiry
        // is a year after today.
        c.add(Calendar.YEAR, 1);
        PayActivity a = Robolectric.buildActivity(PayActivity.class).setup().get();
        waitUntil(() -> text(a, R.id.vip_info2).equals(day(c) + "到期"));
        assertEquals("立即续费", text(a, R.id.product_buy));

        MenuItem records = shadowOf(a).getOptionsMenu().getItem(0);
        assertEquals("变更记录", records.getTitle());
        // The menu item is dispatched directly to onOptionsItemSelected; the started intent must
        // open RecordActivity.
        a.onOptionsItemSelected(records);
        Intent open = nextStarted(a);
        assertEquals(RecordActivity.class.getName(), open.getComponent().getClassName());
        RecordActivity r = Robolectric.buildActivity(RecordActivity.class, open).setup().get();
        ListView lv = r.findViewById(R.id.recordactivity_listview);
        // The adapter count includes header views, so one record means 1 plus the header count.
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1 + lv.getHeaderViewsCount());
        // Builds the first row after the headers to read its four fields.
        android.view.View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        assertEquals("找你会员年费|+1年|有效期至：" + day(c) + "|购买日期：" + today,
                ((TextView) row.findViewById(R.id.record_name)).getText() + "|" + ((TextView) row.findViewById(R.id.record_count)).getText() + "|"
                        + ((TextView) row.findViewById(R.id.record_end_time)).getText() + "|" + ((TextView) row.findViewById(R.id.record_create_time)).getText());
    }

    private RefreshListView records() {
        // Builds a RecordActivity and waits for its first load to set an adapter.
        RefreshListView lv = Robolectric.buildActivity(RecordActivity.class).setup().get().findViewById(R.id.recordactivity_listview);
        waitUntil(() -> lv.getAdapter() != null);
        return lv;
    }

    @Test
    public void recordsPullShowsANewPurchaseOnTheMainThread() throws Exception {
        login(PHONE1);
        RefreshListView lv = records();
        String id = UUID.generateOrderId();
        OkHttpHelper.postCookieActivity("/alipay/orderinfo", "{\"orderId\":\"" + id + "\",\"title\":\"找你会员年费\",\"count\":1,\"unit\":\"年\","
                + "\"price\":168.00,\"device\":\"ZFB\",\"encrypt\":\"" + AESEncrypt.encrypt("order|" + id + "|1|年|0") + "\"}");
        assertTrue(server.markPaid(id));
        assertEquals("200", confirm(id));
        whileMainWaits(() -> pull(lv));
        // Right after the pull the count is still 1; the new purchase is added only later, when
        // the main thread handles the result, and the count then reaches 2.
        assertEquals(1, lv.getAdapter().getCount());
        waitUntil(() -> lv.getAdapter().getCount() == 2);
    }

    @Test
    public void recordsSaySoWhenTheNetworkIsDown() {
        login(PHONE1);
        // With the server out of reach, opening the records shows a failure toast.
        serverUnreachable();
        Robolectric.buildActivity(RecordActivity.class).setup();
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recordsPullThatFailsEndsTheRefresh() throws Exception {
        login(PHONE1);
        RefreshListView lv = records();
        // The pull meets a 200 reply whose body carries code 500.
        serverAnswers(200, "{\"code\":\"500\",\"message\":\"x\"}");
        pullFails(lv);
    }
}
