/*
 * Shows the signed-in user's teams in a pull-to-refresh list. Team data comes from "/team/teams"
 * on a worker thread and reaches the main thread through mHandler. onStart repeats the login check
 * each time the activity becomes visible, and then either finishes or starts a fetch;
 * pull-to-refresh reruns the same runnable. Menu items open team creation or a QR scan, and
 * tapping a row opens TeamInfoActivity with that team's fields. showList builds the adapter only
 * on the first successful result, so listview stays null until data has arrived once.
 */
package com.solrivex.finder.ui.map.ui.team;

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
import com.google.zxing.integration.android.IntentIntegrator;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.add.AddTeamActivity;
import com.solrivex.finder.ui.map.ui.dashboard.MyAdapter;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.ui.map.ui.dashboard.UserEntity;
import com.solrivex.finder.ui.qr.QrScanActivity;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TeamManageActivity extends AppCompatActivity implements RefreshListView.IRefreshListener, AdapterView.OnItemClickListener {
    
    /**
     * what values that runnable sends and mHandler switches on; MSG_SUCCESS carries the new list
     * in msg.obj.
     */
    private static final int MSG_SUCCESS = 0;

    private static final int MSG_FAILURE = 1;

    private RefreshListView listview;

    private MyAdapter adapter;

    /**
     * The list the adapter was built with; it is refilled in place rather than replaced, so the
     * adapter keeps holding the same object.
     */
    private ArrayList<UserEntity> userList;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_manage);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("团队管理");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        userList = new ArrayList<>();

        // Points the static context in OkHttpHelper at this activity before onStart starts the
        // first request.
        OkHttpHelper.mContext = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.team_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        switch (item.getItemId()) {
            case R.id.team_create:
                Intent iTeamCreate = new Intent(getApplicationContext(),AddTeamActivity.class);
                startActivity(iTeamCreate);
                break;
            case R.id.team_add:
                // Starts a ZXing scan that uses QrScanActivity as the capture screen.
                IntentIntegrator qrScan = new IntentIntegrator(this).setCaptureActivity(QrScanActivity.class);
                qrScan.initiateScan();
                break;
            case android.R.id.home:
                finish();    // close this activity and return to the previous activity (if there is any)
        }
        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    //刷新数据
    private void showList(ArrayList<UserEntity> userList) {
        // A null adapter marks the first successful load: the view lookup and listener setup
        // happen once, and later loads only push new data.
        if (adapter == null) {
            listview = (RefreshListView) findViewById(R.id.teammanageactivity_listview);		//得到ListView id
            listview.setOnItemClickListener(this);		//listview设置触摸监听事件
            listview.setIRefreshListener(this);	//设置刷新监听

            adapter = new MyAdapter(TeamManageActivity.this, userList);		//用userList创建适配器
            listview.setAdapter(adapter);		//listview绑定适配器
        }else {
            adapter.onDataChange(userList);		//用新数据刷新适配器
        }
    }

    //获取后台传过来的数据
    private void setRefreshData() {
        // Each call starts a new thread, so overlapping fetches each post their own result and
        // whichever arrives last is shown.
        new Thread(runnable).start();
    }

    //-----listview刷新的逻辑操作-----
    //刷新操作
    @Override
    public void onRefresh() {
        new Thread(runnable).start();
    }

    //准备获取后台信息
    @Override
    public void onStart() {
        super.onStart();
        // A failed check finishes without any message; a passing one reloads the teams every time
        // the activity returns to the foreground.
        if(!UserInfo.getMyLoginPass(getApplicationContext())) {
            finish();
        }else {
            setRefreshData();
        }
    }

    /**
     * Runs on a worker thread. Only a response whose "code" is "200" rebuilds the list. A missing
     * code, any other code, an IOException or a body that is not JSON leads to MSG_FAILURE and a
     * toast.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                String response = OkHttpHelper.getCookieActivity("/team/teams");
                if(JSON.parseObject(response).containsKey("code")) {
                    if (JSON.parseObject(response).getString("code").equals("200")) {
                        // A new list each run, which mHandler puts in place of the shown entries,
                        // so repeated refreshes replace entries instead of appending duplicates.
                        ArrayList<UserEntity> list = new ArrayList<>();
                        JSONArray jsonArray = JSON.parseObject(response).getJSONArray("data");
                        JSONObject jsonObject;
                        // Rows keep the server order: with three entries in "data", add(i, ...)
                        // appends at indexes 0, 1 and 2, because i always equals the list's
                        // current size.
                        for (int i=0; i<jsonArray.size(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            UserEntity teamEntity = new UserEntity();
                            teamEntity.setImage(R.drawable.person_2);
                            // tuuid and muuid are stored here so that onItemClick can send them
                            // back out as the "tuuid" and "muuid" extras.
                            teamEntity.setUuid(jsonObject.getString("tuuid"));
                            teamEntity.setTid(jsonObject.getString("muuid"));
                            teamEntity.setName(jsonObject.getString("name"));
                            teamEntity.setInfo("创建者:" + jsonObject.getString("mname"));
                            list.add(i, teamEntity);
                        }

                        // mHandler is null after onDestroy, so a fetch that finishes after the
                        // activity is gone drops its result.
                        if(mHandler != null) {
                            mHandler.obtainMessage(MSG_SUCCESS, list).sendToTarget();
                        }

                    } else {
                        if(mHandler != null) {
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
                    }
                }else {
                    if(mHandler != null) {
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                }
            }catch (IOException | JSONException e) {
                if(mHandler != null) {
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    final ArrayList<UserEntity> list = (ArrayList<UserEntity>) msg.obj;
                    // Posts a second time to the same handler, so the swap runs as a separate
                    // main-thread task after this message is handled.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The shown list changes only here, on the main thread.
                            userList.clear();
                            userList.addAll(list);
                            showList(userList);
                            // Called after showList because showList assigns listview on the first
                            // success.
                            listview.refreshComplete();
                        }
                    });

                    break;
                case MSG_FAILURE:
                    if (getApplicationContext() != null)
                        Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    // listview is still null if no load has succeeded yet, so a first-load failure
                    // only shows the toast.
                    if (listview != null)
                        listview.refreshComplete();
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's entity comes from the list view itself, not from userList by index.
        UserEntity userEntity = (UserEntity) listview.getItemAtPosition(position);
        Intent iTeamInfo = new Intent(getApplicationContext(),TeamInfoActivity.class);
        iTeamInfo.putExtra("tuuid",userEntity.getUuid());
        iTeamInfo.putExtra("muuid",userEntity.getTid());
        iTeamInfo.putExtra("tname",userEntity.getName());
        iTeamInfo.putExtra("ftype",2);
        // tphone carries the row's info text, which runnable sets to the creator-name line.
        iTeamInfo.putExtra("tphone",userEntity.getInfo());
        startActivity(iTeamInfo);
    }

    @Override
    protected void onDestroy() {
        if(mHandler != null) {
            // Clears queued messages and posted runnables, and nulling the field makes worker
            // threads skip sending.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }
}
