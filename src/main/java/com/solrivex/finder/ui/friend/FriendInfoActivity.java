/*
 * Shows one friend's details and manages a low-battery reminder for that friend. onCreate reads
 * the friend's uuid, name and target point from the intent, starts two background requests (one
 * for the phone number, one for the existing battery reminder), and wires tap handlers for
 * renaming, dialing, opening the reminder list, toggling the reminder and deleting the friend.
 * Each network call runs on a new Thread through OkHttpHelper and reports back through mHandler,
 * which updates the views on the main thread. The workers write phone, battery, battery_check and
 * ruuid, and the handler and click listeners read them; closing a reminder relies on ruuid, which
 * noticeBatteryInfo fills.
 */
package com.solrivex.finder.ui.friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.remind.RemindFriendActivity;
import com.solrivex.finder.ui.setting.EditInfoActivity;
import com.solrivex.finder.utils.OkHttpHelper;

import java.io.IOException;

/**
 * 设置提醒 - 成员详情
 */
public class FriendInfoActivity extends AppCompatActivity {

    /**
     * What each mHandler message means: MSG_SUCCESS means the phone number has arrived,
     * MSG_FAILURE means a delete failed, and MSG_BATTERY means the switch and the threshold label
     * should be redrawn.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;
    private static final int MSG_BATTERY = 2;

    /**
     * phone is filled by userInfo, and ruuid is the id of the battery reminder read from
     * /remind/info. The three poit values are only passed on to RemindFriendActivity.
     */
    private String phone, name, poitName, poitLat, poitLng, uuid, ruuid;
    private TextView info__name, info__phone, info_battery;
    private Switch battery_switch;
    /**
     * True when a reminder record exists and its deleted flag is false. Worker threads write it,
     * and the MSG_BATTERY branch copies it onto the switch.
     */
    private boolean battery_check = false;
    /**
     * Threshold in percent. The label is rewritten only when this differs from 20; for example, a
     * server value of 15 shows a 15% label.
     */
    private int battery = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("好友信息");
        actionBar.setHomeButtonEnabled(true);//设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);

        // OkHttpHelper reads this static context, so it is set before the two requests below
        // start.
        OkHttpHelper.mContext = getApplicationContext();

        LinearLayout info_layout_name = (LinearLayout) findViewById(R.id.info_layout_name);
        info__name = (TextView) findViewById(R.id.info__name);
        LinearLayout info_layout_phone = (LinearLayout) findViewById(R.id.info_layout_phone);
        info__phone = (TextView) findViewById(R.id.info__phone);
        info_battery = (TextView) findViewById(R.id.info_battery);
        LinearLayout info_layout_deleted = (LinearLayout) findViewById(R.id.info_layout_deleted);
        LinearLayout info_layout_remind = (LinearLayout) findViewById(R.id.info_layout_remind);
        battery_switch = (Switch) findViewById(R.id.info_switch);

        Intent intent = getIntent();
        uuid = intent.getStringExtra("uuid");//上层页面的uuid值
        name = intent.getStringExtra("name");//上层页面的name值
        poitName = intent.getStringExtra("poi");//上层页面的目标位置
        poitLat = intent.getStringExtra("lat"); //上层页面的目标纬度
        poitLng = intent.getStringExtra("lng"); //上层页面的目标经度

        // Both requests run in parallel and neither waits for the other, so the phone text and the
        // switch fill in as each reply arrives.
        userInfo(uuid);
        noticeBatteryInfo(uuid);

        /**
         * 1、昵称
         * 点击 → EditInfoActivity - 设置好友别名
         */
        info_layout_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this screen comes back to the front, onStart shows any non-empty
                // MyLatLng.friendName in place of the passed-in name.
                Intent intent = new Intent(FriendInfoActivity.this, EditInfoActivity.class);
                intent.putExtra("key", "好友昵称");
                intent.putExtra("value", name);
                intent.putExtra("uuid", uuid);
                startActivity(intent);
            }
        });
        /**
         * 2、手机号
         * 点击 → 拨打电话
         */
        info_layout_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //调用系统自带的拨号方法
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + phone);
                intent.setData(data);
                startActivity(intent);
            }
        });
        /**
         * 3、设置提醒
         * 点击 → RemindFriendActivity - 展示当前好友的提醒列表
         */
        info_layout_remind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FriendInfoActivity.this, RemindFriendActivity.class);
                intent.putExtra("uuid", uuid);
                intent.putExtra("name", name);
                intent.putExtra("poi", poitName);//上层页面的目标位置
                intent.putExtra("lat", poitLat); //上层页面的目标纬度
                intent.putExtra("lng", poitLng); //上层页面的目标经度
                startActivity(intent);
            }
        });
        /**
         * 4、电量提醒
         * 点击 → 开关
         */
        battery_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (battery_switch.isChecked()) {
                    // The battery field holds the threshold the label shows (20 by default), so the
                    // reminder is created with that same threshold.
                    openNotice(uuid, name, "好友电量提醒", 2, battery, 5);
                } else {
                    // The switch keeps its toggled look until the worker's MSG_BATTERY sets it to
                    // battery_check, which snaps it back if the request fails.
                    closeNotice(ruuid);
                }
            }
        });

        /**
         * 5、删除好友
         * 点击 → 警告弹窗
         */
        info_layout_deleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteFriend runs only from the positive button. The negative button does
                // nothing, and the dialog simply closes.
                AlertDialog.Builder builder = new AlertDialog.Builder(FriendInfoActivity.this);
                builder.setTitle("确定删除好友 " + name + " 吗");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteFriend(uuid);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // friendName is a one-shot handoff: a non-empty value is shown and then cleared, so the
        // next onStart falls back to the intent's name.
        if (MyLatLng.friendName.equals("")) {
            info__name.setText(name);
        } else {
            info__name.setText(MyLatLng.friendName);
            MyLatLng.friendName = "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up arrow closes this screen, and every item is still passed on to
            // super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 好友信息 - 好友电话号码
     * @param fuuid String 要查询的好友 uuid
     */
    private void userInfo(String fuuid) {
        // 1、信息获取：请求体是JSON串
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The body is a one-key JSON object holding the friend's uuid.
                String str = "{\"uuid\":\"" + fuuid + "\"}";
                String response;
                try {
                    // This runs on the worker thread because Android forbids network calls on the
                    // main thread.
                    response = OkHttpHelper.postCookieActivity("/users/info", str);

                    // 2、信息接受: 从服务器接受的信息都封装在response中了, 包括数据和各种异常情况
                    if (JSON.parseObject(response).containsKey("code")) {
                        // Only a "200" code with a non-empty data array sets phone; any other
                        // reply sends no message and leaves the number blank.
                        if (JSON.parseObject(response).getString("code").equals("200")) {

                            // 3、信息处理: data中的json是别人的数据，都放在JSONArray中了
                            JSONArray jsonArray = JSON.parseObject(response).getJSONArray("data");
                            if (jsonArray.size() > 0) {
                                phone = jsonArray.getJSONObject(0).getString("telephone");
                                // The handler reads the phone field rather than msg.obj.
                                mHandler.obtainMessage(MSG_SUCCESS, phone).sendToTarget();
                            }
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches this friend's battery reminder and uses only the first record, for its threshold,
     * its id and whether it is active.
     */
    private void noticeBatteryInfo(String fuuid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String str = "{\"fuuid\":\"" + fuuid + "\"}";
                String response;
                try {
                    response = OkHttpHelper.postCookieActivity("/remind/info", str);

                    if (JSON.parseObject(response).containsKey("code")) {
                        if (JSON.parseObject(response).getString("code").equals("200")) {
                            JSONArray jsonArray = JSON.parseObject(response).getJSONArray("data");
                            if (jsonArray.size() > 0) {
                                // The compare-then-assign ends the same as a plain assignment of
                                // the server's battery value.
                                if (battery != jsonArray.getJSONObject(0).getIntValue("battery")) {
                                    battery = jsonArray.getJSONObject(0).getIntValue("battery");
                                }
                                ruuid = jsonArray.getJSONObject(0).getString("uuid");
                                // getBooleanValue yields false when the key is absent, so a record
                                // without "deleted" counts as active and turns the switch on.
                                if (!jsonArray.getJSONObject(0).getBooleanValue("deleted")) {
                                    battery_check = true;
                                } else {
                                    battery_check = false;
                                }
                            } else {
                                battery_check = false;
                            }
                            // This is sent for every 200 reply, including an empty list, so the
                            // switch is corrected to off when no reminder exists.
                            mHandler.obtainMessage(MSG_BATTERY, battery_check).sendToTarget();
                        }
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The battery parameter shadows the field; the caller passes the field's value.
     */
    private void openNotice(String fuuid, String fname, String title, int type, int battery, int minBattery) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 昵称可能含引号等字符，需转义后再拼入JSON
                String str = "{\"fuuid\":\"" + fuuid + "\",\"fname\":" + JSON.toJSONString(fname) + ",\"title\":\"" + title + "\",\"type\":" + type + ",\"battery\":" + battery + ",\"minBattery\":" + minBattery + "}";
                String response;
                try {
                    // On success the switch is set on again through mHandler. On any other code or
                    // an error it is set back to the last known state.
                    response = OkHttpHelper.postCookieActivity("/remind/add", str);
                    if (JSON.parseObject(response).containsKey("code")) {
                        if (JSON.parseObject(response).getString("code").equals("200")) {
                            // This is set before the message is sent, so the handler reads true.
                            battery_check = true;
                            mHandler.obtainMessage(MSG_BATTERY, battery_check).sendToTarget();
                            // The add response carries only a code, so the new reminder's id is
                            // read back into ruuid for closing it.
                            noticeBatteryInfo(fuuid);
                        } else {
                            // battery_check is unchanged here, so the switch returns to its
                            // previous state.
                            mHandler.obtainMessage(MSG_BATTERY, battery_check).sendToTarget();
                        }
                    }
                } catch (IOException | JSONException e) {
                    mHandler.obtainMessage(MSG_BATTERY, battery_check).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void closeNotice(String ruuid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This parameter shadows the ruuid field and holds the caller's value at the time
                // of the tap.
                String str = "{\"uuid\":\"" + ruuid + "\"}";
                String response;
                try {
                    // On success the switch is set off through mHandler. On any other code or an
                    // error it is set back to the last known state.
                    response = OkHttpHelper.postCookieActivity("/remind/deleted", str);
                    if (JSON.parseObject(response).containsKey("code")) {
                        if (JSON.parseObject(response).getString("code").equals("200")) {
                            // This is written before the message, so the handler turns the switch
                            // off.
                            battery_check = false;
                            mHandler.obtainMessage(MSG_BATTERY, battery_check).sendToTarget();
                        } else {
                            mHandler.obtainMessage(MSG_BATTERY, battery_check).sendToTarget();
                        }
                    }
                } catch (IOException | JSONException e) {
                    mHandler.obtainMessage(MSG_BATTERY, battery_check).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 删除好友请求
     *
     * @param fuuid String 被删除的好友 uuid
     */
    private void deleteFriend(String fuuid) {
        // 1、信息获取：请求体是JSON串
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The body names the friend to remove by fuuid.
                String str = "{\"fuuid\":\"" + fuuid + "\"}";
                String response;
                try {
                    response = OkHttpHelper.postCookieActivity("/relation/delete", str);

                    // 2、信息接受: 从服务器接受的信息都封装在response中了, 包括数据和各种异常情况
                    if (JSON.parseObject(response).containsKey("code")) {
                        if (JSON.parseObject(response).getString("code").equals("200")) {
                            // The toast is shown on the main thread, and this worker then ends.
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "删除好友成功", Toast.LENGTH_SHORT).show());
                            // The toast uses the application context, so it still shows after this
                            // activity closes.
                            finish();
                        } else {
                            // Any non-200 code, and any exception below, shows the failure toast
                            // through the handler.
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
                    }

                } catch (IOException | JSONException e) {
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this activity, the
     * main thread, so handleMessage may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    // The text comes from the phone field set by userInfo, not from the message.
                    info__phone.setText(phone);
                    break;
                case MSG_FAILURE:
                    // MSG_FAILURE carries no payload; only the toast is shown.
                    if (getApplicationContext() != null) {
                        Toast.makeText(getApplicationContext(), "好友删除失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_BATTERY:
                    // setChecked does not fire the OnClickListener, so redrawing here never calls
                    // openNotice or closeNotice again.
                    battery_switch.setChecked(battery_check);
                    if (battery != 20) {
                        info_battery.setText("好友电量低于" + battery + "%提醒");
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
