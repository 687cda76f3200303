/*
 * Lists the location reminders set on one friend, where the friend's uuid, name and a place arrive
 * as intent extras. The activity can delete a reminder or open RemindAddActivity to add one.
 * onStart and pull-to-refresh run `runnable` on a new thread, which posts the friend's uuid to
 * /remind/friend and sends the parsed RemindEntity rows to mHandler. On the main thread, mHandler
 * refills remindList and calls showList, which creates the list view and adapter on the first
 * successful load. A confirmed tap on a row calls deleteRemind; a code 200 answer triggers a
 * reload through onRefresh.
 */
package com.solrivex.finder.ui.remind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.OkHttpHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registered in showList as both the refresh listener and the row-click listener of its list view.
 */
public class RemindFriendActivity extends AppCompatActivity implements RefreshListView.IRefreshListener, AdapterView.OnItemClickListener {

    private static final int MSG_SUCCESS = 0;//获取目标数据成功的标识
    private static final int MSG_FAILURE = 1;//获取目标数据失败的标识

    private RefreshListView listview;//listview
    private RemindListAdapter adapter;//listview适配器
    /**
     * Shared by reference with the adapter and refilled in place on the main thread.
     */
    private ArrayList<RemindEntity> remindList;

    /**
     * fUuid selects whose reminders are loaded; all five extras are passed unchanged to
     * RemindAddActivity when adding.
     */
    private String fUuid;
    private String fName;
    private String poitName;
    private String poitLat;
    private String poitLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_friend);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setTitle("位置提醒");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        remindList = new ArrayList<RemindEntity>();
        // Sets OkHttpHelper's static context to this activity before any request starts in
        // onStart.
        OkHttpHelper.mContext = this;

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra; a null fUuid is concatenated into the
        // request body as the text "null".
        fUuid = intent.getStringExtra("uuid");
        fName = intent.getStringExtra("name");
        poitName = intent.getStringExtra("poi");
        poitLat = intent.getStringExtra("lat");
        poitLng = intent.getStringExtra("lng");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start lets a reminder created in RemindAddActivity appear when the
        // user comes back.
        new Thread(runnable).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added without an id, so the item is recognised by its title in onOptionsItemSelected.
        menu.add("添加").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title string must match the one used in onCreateOptionsMenu; the up arrow is told
        // apart by android.R.id.home instead.
        if (item.getTitle() != null && item.getTitle().equals("添加")) {
            Intent intent = new Intent(RemindFriendActivity.this, RemindAddActivity.class);
            // Forwards the friend and place this screen was opened with, so the new reminder is
            // for the same friend.
            intent.putExtra("uuid", fUuid);
            intent.putExtra("name", fName);
            intent.putExtra("poi", poitName);
            intent.putExtra("lat", poitLat);
            intent.putExtra("lng", poitLng);
            startActivity(intent);
            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 创建listview数据
     */
    private void showList(ArrayList<RemindEntity> remindList) {
        // The first successful load finds and wires the list view; before that listview is null,
        // which the failure branch checks for.
        if (adapter == null) {
            listview = (RefreshListView) findViewById(R.id.remindFriend_listview);
            listview.setOnItemClickListener(this);
            listview.setIRefreshListener(this);
            adapter = new RemindListAdapter(RemindFriendActivity.this, remindList);
            listview.setAdapter(adapter);
        } else {
            // Receives the same list object the adapter already holds, so the call mainly notifies
            // the view of the change.
            adapter.onDataChange(remindList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row tap leads to a delete confirmation for that reminder.
        final RemindEntity remindEntity = (RemindEntity) listview.getItemAtPosition(position);
        AlertDialog.Builder build = new AlertDialog.Builder(RemindFriendActivity.this);
        build.setTitle("确定删除 " + remindEntity.getTitle() + " 吗");
        build.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog's positive button is the only path to deleteRemind; cancelling does
                // nothing.
                deleteRemind(remindEntity.getUuid());
            }
        });
        build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        build.show();
    }

    @Override
    public void onRefresh() {
        // Used by pull-to-refresh and by a successful delete; each call runs the loader on its own
        // new thread.
        new Thread(runnable).start();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    // Runs on the main thread, where this Handler was created, so touching views
                    // and the adapter's list here is allowed.
                    final ArrayList<RemindEntity> loaded = (ArrayList<RemindEntity>) msg.obj;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Refilling rather than replacing remindList keeps the adapter
                            // pointing at the list being shown.
                            remindList.clear();
                            remindList.addAll(loaded);
                            showList(remindList);
                            listview.refreshComplete();
                        }
                    });
                    break;
                case MSG_FAILURE:
                    if (getApplicationContext() != null)
                        Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    // Ends a pull-to-refresh; listview exists once a load has succeeded.
                    if (listview != null)
                        listview.refreshComplete();
                    break;
            }
        }
    };

    /**
     * 获取listview数据
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // For fUuid "f1" the request body is {"fuuid":"f1"}.
            String dataString = "{\"fuuid\":\"" + fUuid + "\"}";
            String retString = null;
            try {
                // Blocking network call, which is why the loader runs on a worker thread.
                retString = OkHttpHelper.postCookieActivity("/remind/friend", dataString);
                if (JSON.parseObject(retString).containsKey("code")) {
                    String code = JSON.parseObject(retString).getString("code");
                    // The code is compared as text; a missing "code" key or any value other than
                    // "200" sends MSG_FAILURE.
                    if (code.equals("200")) {
                        // Filled here and handed to the main thread, which refills the list the
                        // adapter shares.
                        ArrayList<RemindEntity> list = new ArrayList<RemindEntity>();

                        JSONArray remindJsonArray = JSON.parseObject(retString).getJSONArray("data");
                        for (int i = 0; i < remindJsonArray.size(); i++) {
                            JSONObject job = JSONObject.parseObject(remindJsonArray.getString(i));

                            RemindEntity remindEntity = new RemindEntity();
                            remindEntity.setUuid(job.getString("uuid"));
                            // With fname "Li" and poitName "Park" a row reads "好友Li进入和离开区域提醒" over
                            // "区域：Park".
                            remindEntity.setTitle("好友" + job.getString("fname") + "进入和离开区域提醒");
                            remindEntity.setSubTitle("区域：" + job.getString("poitName"));
                            remindEntity.setCreateTime(
                                    "创建日期：" + DateUtils.dateToString(job.getDate("createTime"))
                            );
                            list.add(remindEntity);
                        }

                        if (mHandler != null)
                            mHandler.obtainMessage(MSG_SUCCESS, list).sendToTarget();

                    } else {
                        if (mHandler != null)
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                } else {
                    if (mHandler != null)
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
            } catch (IOException | JSONException | NullPointerException e) {
                if (mHandler != null)
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                e.printStackTrace();
            }
        }
    };

    private void deleteRemind(final String uuid) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The uuid is placed directly between quotes; uuid "r9" gives {"uuid":"r9"}.
                String dataString = "{\"uuid\":\"" + uuid + "\"}";
                String retString = null;
                try {
                    retString = OkHttpHelper.postCookieActivity("/remind/deleted", dataString);
                    if (JSON.parseObject(retString).containsKey("code")) {
                        String code = JSON.parseObject(retString).getString("code");
                        if (code.equals("200")) {
                            // Starts a fresh load from this worker thread; its result reaches the
                            // list through mHandler on the main thread.
                            onRefresh();
                        } else {
                            // runOnUiThread is needed because toasts must be shown from the main
                            // thread; with no "code" key nothing is shown and no reload happens.
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "删除位置提醒失败", Toast.LENGTH_SHORT).show());
                        }
                    }

                } catch (IOException | JSONException | NullPointerException e) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "删除位置提醒失败", Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }
            }
        });
        t.start();

    }
}
