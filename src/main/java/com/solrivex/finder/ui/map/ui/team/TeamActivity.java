/*
 * Lists the members of one team, named by the tuuid intent extra, and lets the user pick one to
 * focus on the map. onStart checks the login flag: if it is unset, a non-cancelable dialog closes
 * the screen; otherwise setRefreshData starts runnable on a new thread. That thread POSTs the
 * tuuid to /member/team, builds userList, then calls onRefresh, which starts runnable01 to GET
 * /relation/recentlocation and fill coordinates, time and distance into the same entries. Both
 * threads report to mHandler, which draws the list through showList. Pull-to-refresh repeats only
 * the location step, and a tap stores the member's position in MyLatLng's static fields and closes
 * the screen.
 */
package com.solrivex.finder.ui.map.ui.team;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.amap.api.maps.model.LatLng;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.ui.dashboard.MyAdapter;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.ui.map.ui.dashboard.UserEntity;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.PoitDistance;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TeamActivity extends AppCompatActivity implements RefreshListView.IRefreshListener ,AdapterView.OnItemClickListener{

    private RefreshListView listview;
    private MyAdapter adapter;
    /**
     * The member thread replaces this list whole. The location thread and showList both read it.
     */
    private ArrayList<UserEntity> userList;
    /**
     * tuuid comes from the starting intent in onCreate. uid is reloaded from UserInfo in each
     * onStart before the member request starts, and is compared with each member's fuuid to find
     * the user's own entry.
     */
    private String tuuid = null;
    private String uid = "110";
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;
    /**
     * Both worker runnables report here. Success redraws the list, and success or failure ends the
     * pull-to-refresh state on this handler's looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    // The message object is not read. This extra post runs showList and
                    // refreshComplete on this handler's looper after the current message finishes.
                    mHandler.post(new Runnable() {
                                      @Override
                                      public void run() {
                                          showList(userList);
                                          listview.refreshComplete();
                                      }
                                  });
                    break;

                case MSG_FAILURE:
                    // listview is assigned only in showList, so a failure before the first
                    // successful load has no list view to reset.
                    if(getApplicationContext() != null) {
                        Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                    if(listview!=null)
                        listview.refreshComplete();
                    break;
            }
        }
    };
    /**
     * setRefreshData starts this on each onStart. Every outcome except a 200 reply sends
     * MSG_FAILURE: a missing code key, another code, an IOException or a JSON error.
     */
    final Runnable runnable = new Runnable() {

        @Override
        public void run() {
            String sendjson = "{\"tuuid\":\""+tuuid+"\"}";
            String response = null;
            try {
                response = OkHttpHelper.postCookieActivity("/member/team",sendjson);
                if(!JSON.parseObject(response).containsKey("code")){
                    if(mHandler!=null)
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    return;
                }
                if(JSON.parseObject(response).getString("code").equals("200")){
                    // The list is rebuilt from the reply on each run, so it follows the server's
                    // member order. It is built apart and then replaces userList whole, so the list
                    // that is shown or walked by a position fetch never changes under it.
                    ArrayList<UserEntity> list = new ArrayList<>();
                    JSONArray jsonArray= JSON.parseObject(response).getJSONArray("data");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject json=jsonArray.getJSONObject(i);
                        UserEntity userEntity = new UserEntity();
                        userEntity.setImage(R.drawable.person);
                        userEntity.setUuid(json.getString("fuuid"));
                        userEntity.setName(json.getString("remark"));
                        // The member whose fuuid equals the user's uid takes the device's own
                        // position and city from MyLatLng, with a zero distance. Every other
                        // member waits for the location request.
                        if(json.getString("fuuid").equals(uid)){
                            if(MyLatLng.latLng!=null){
                                userEntity.setLng(String.valueOf(MyLatLng.latLng.longitude));
                                userEntity.setLat(String.valueOf(MyLatLng.latLng.latitude));
                                userEntity.setInfo(MyLatLng.city+" 刚刚");
                                userEntity.setDistance("0米");
                            }else {
                                userEntity.setInfo("暂未位置信息");
                            }
                        }else{
                            userEntity.setInfo("暂未位置信息");
                        }
                        // Inserting at index i appends, so entries stay in reply order.
                        list.add(i, userEntity);
                    }
                    userList = list;
                    // One position fetch starts once the list is complete and updates all of its
                    // members.
                    onRefresh();
                    if(mHandler!=null)
                        mHandler.obtainMessage(MSG_SUCCESS, userList).sendToTarget();
                }else{
                    if(mHandler!=null)
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
            } catch (IOException | JSONException e) {
                if(mHandler!=null)
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("团队成员");
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        userList = new ArrayList<>();
        // OkHttpHelper keeps this activity in a static field. It is set here, before onStart
        // starts any request.
        OkHttpHelper.mContext=this;
        tuuid=getIntent().getStringExtra("tuuid");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action-bar home button closes the screen. Every other item falls through to the
        // default handling.
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter and list view are created on the first successful load. Later loads hand the
     * list to adapter.onDataChange. Click and refresh listeners exist only after this first call.
     */
    private void showList(ArrayList<UserEntity> list) {
        if (adapter == null) {
            listview = (RefreshListView)findViewById(R.id.teamactivity_listview);
            listview.setOnItemClickListener(this);
            // 添加下拉刷新监听
            listview.setIRefreshListener(this);
            adapter = new MyAdapter(this, list);
            listview.setAdapter(adapter);


        } else {
            adapter.onDataChange(list);
        }

    }


    private void setRefreshData() {
        new Thread(runnable).start();
    }

    /**
     * Each onRefresh runs this on a new thread. It edits the entries of the current userList in
     * place, so entries that are already shown change under the adapter. A reply without a code
     * key ends the run without sending any message.
     */
    Runnable runnable01 = new Runnable() {

        @Override
        public void run() {
            String response = null;
            try {
                response = OkHttpHelper.getCookieActivity("/relation/recentlocation");
                if(!JSON.parseObject(response).containsKey("code")){
                    return;
                }
                if(JSON.parseObject(response).getString("code").equals("200")){
                    JSONArray jsonArray= JSON.parseObject(response).getJSONArray("data");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject json=JSONObject.parseObject(jsonArray.getString(i));
                        // Each location entry updates the first member with the same uuid and then
                        // stops scanning. An entry with no matching member is skipped.
                        for(UserEntity userEntity:userList)
                        {
                            if(json.getString("uid").equals(userEntity.getUuid())){
                                userEntity.setLng(json.getString("lng"));
                                userEntity.setLat(json.getString("lat"));
                                userEntity.setTime(json.getString("time"));
                                // time holds epoch milliseconds as text. It is formatted as
                                // yyyy-MM-dd HH:mm:ss in the device's default time zone before
                                // DateUtils.timeCalculate, whose ParseException is caught below.
                                String time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.parseLong(userEntity.getTime()));
                                userEntity.setInfo(json.getString("address")+" "+ DateUtils.timeCalculate(time));
                                // Distance is computed only when the device's own position is
                                // known. Otherwise the entry keeps any distance it had before.
                                if(MyLatLng.latLng!=null){
                                    LatLng userLatLng = new LatLng(Double.parseDouble(userEntity.getLat()), Double.parseDouble(userEntity.getLng()));
                                    userEntity.setDistance(PoitDistance.getDistance(MyLatLng.latLng,userLatLng));
                                }
                                break;
                            }
                        }
                    }
                    // The reply is sent even if no entry matched, so every 200 reply redraws the
                    // list.
                    if(mHandler!=null)
                        mHandler.obtainMessage(MSG_SUCCESS, userList).sendToTarget();
                }else{
                    if(mHandler!=null)
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
            } catch (IOException | ParseException | JSONException e) {
                if(mHandler!=null)
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onRefresh() {
            // Once showList registers this activity, RefreshListView also calls this for
            // pull-to-refresh, so a pull reloads positions but not the member list.
            new Thread(runnable01).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // uid is read before the login check, so the member request started below compares against
        // the current user.
        uid = UserInfo.getMyUid(getApplicationContext());
        if(!UserInfo.getMyLoginPass(getApplicationContext())) {
            // The dialog cannot be dismissed by back or by tapping outside. Its only button closes
            // the screen, and no request is started.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.outtitle);
            builder.setMessage(R.string.outmessage);
            builder.setCancelable(false);
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.show();
        }else{
            setRefreshData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list view resolves the position through its own adapter, not by indexing userList
        // directly.
        UserEntity userEntity = (UserEntity) listview.getItemAtPosition(position);
        // A member with coordinates becomes the map focus. Both paths set isJump to 1 and close
        // this screen.
        if(userEntity.getLat()!=null){
            MyLatLng.FocusLatLng = new LatLng(Double.parseDouble(userEntity.getLat()), Double.parseDouble(userEntity.getLng()));
            MyLatLng.uuid = userEntity.getUuid();
            MyLatLng.isJump = 1;
            TeamActivity.this.finish();
        }else {
            MyLatLng.isJump = 1;
            TeamActivity.this.finish();
        }
    }
    @Override
    protected void onDestroy() {
        // Pending messages and posted runnables are removed. The field is then nulled, so worker
        // threads that are still running fail their null checks and send nothing.
        if(mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }
}
