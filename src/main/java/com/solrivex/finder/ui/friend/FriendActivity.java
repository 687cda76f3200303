/*
 * Shows the signed-in user's friends in a pull-to-refresh list, each row filled in with the
 * friend's latest address, the age of that fix and the distance to them. Each onStart either shows
 * a blocking logged-out dialog or runs runnable on a worker thread. That worker fetches the member
 * list, replaces userList and starts runnable01, which fetches recent locations and matches them
 * to entries by id. Both workers report through mHandler: on success it renders userList on the
 * main thread, and on failure it shows a toast. onDestroy clears mHandler so that late results are
 * dropped.
 */
package com.solrivex.finder.ui.friend;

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
import com.amap.api.maps.model.LatLng;
import com.google.zxing.integration.android.IntentIntegrator;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.ui.map.ui.dashboard.MyAdapter;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.ui.map.ui.dashboard.UserEntity;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.qr.QrScanActivity;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.PoitDistance;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FriendActivity extends AppCompatActivity implements RefreshListView.IRefreshListener,AdapterView.OnItemClickListener {
    private RefreshListView listview;
    private MyAdapter adapter;
    private ArrayList<UserEntity> userList;
    private String uid="110";
    private static final int MSG_SUCCESS = 0;//获取数据成功的标识
    private static final int MSG_FAILURE = 1;//获取数据失败的标识
    /**
     * Created as a field while the activity is built on the main thread, this handler uses the
     * main looper, so worker threads hand their results here and only this code touches the views.
     */
    private Handler mHandler= new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    // Rendering runs as a task posted to this same handler after the current
                    // message. It reads the userList field at that moment, not msg.obj.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showList(userList);
                            listview.refreshComplete();
                        }
                    });
                    break;
                case MSG_FAILURE:
                    if(getApplicationContext()!=null){
                        Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                    // listview stays null until the first success has run showList, so a failure
                    // before any list was shown skips refreshComplete.
                    if (listview != null) {
                        listview.refreshComplete();
                    }
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("好友管理");
        actionBar.setHomeButtonEnabled(true);//设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);
        userList = new ArrayList<UserEntity>();

        // The helper's static context is set to this activity before onStart launches any request
        // thread.
        OkHttpHelper.mContext=this;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //添加好友按钮
        menu.add("添加").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getTitle()!=null){
            if(item.getTitle().equals("添加")){
                // The add item opens a QR scan through ZXing's IntentIntegrator, with
                // QrScanActivity as the capture screen.
                new IntentIntegrator(this).setCaptureActivity(QrScanActivity.class).initiateScan();
                return super.onOptionsItemSelected(item);
            }
        }

        // The back arrow enabled in onCreate arrives with the home id and closes the screen.
        if(item.getItemId()==android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }




    private void showList(ArrayList<UserEntity> list) {


        //1.准备数据源: listview上面的显示的数据
        //2.准备一个自定义的适配器将ArrayList作为参数传递过去
        if (adapter == null) {
            // The list view is looked up and wired only on the first successful load, and the
            // refreshComplete call right after showList relies on this.
            listview = this.findViewById(R.id.friendactivity_listview);
            listview.setOnItemClickListener(this);
            listview.setIRefreshListener(this); // 下拉刷新
            //4.设置adapter: listview中传递的数据
            adapter = new MyAdapter(this, list);
            // 绑定Adapter
            listview.setAdapter(adapter);

        } else {
            adapter.onDataChange(list);
        }
    }

    /**
     * 从服务器获取好友列表
     */
    private void setRefreshData(){
        new Thread(runnable).start();
    }

    // 因为要调用okhttp的东西，所以要放到子线程中执行
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                String response;
                // MyConfig.review selects the membersv2 endpoint instead of members; both
                // responses are parsed the same way.
                if(MyConfig.review){
                    response=OkHttpHelper.getCookieActivity("/relation/membersv2");
                }else
                    response=OkHttpHelper.getCookieActivity("/relation/members");
                // A missing code, a code other than "200", a network error and malformed JSON each
                // lead to MSG_FAILURE.
                if(JSON.parseObject(response).containsKey("code")){
                    if(JSON.parseObject(response).getString("code").equals("200")){
                        // The list is rebuilt from scratch, so adding at index i is a plain
                        // append. It is built apart and then replaces userList whole, so the list
                        // that is shown or walked by a location thread never changes under it.
                        ArrayList<UserEntity> list = new ArrayList<UserEntity>();
                        JSONArray datas=JSON.parseObject(response).getJSONArray("data");
                        for(int i=0;i<datas.size();i++){
                            JSONObject userinfo = datas.getJSONObject(i);
                            UserEntity entity = new UserEntity();//new一个对象，复制实体类

                            // Each friend starts with a placeholder image and info text. fuuid
                            // becomes the id the location pass matches against, and remark becomes
                            // the name shown.
                            entity.setImage(R.drawable.person);
                            entity.setUuid(userinfo.getString("fuuid"));
                            entity.setName(userinfo.getString("remark"));
                            entity.setInfo("暂未位置信息");

                            list.add(i,entity);//把遍历到的对象添加进好友列表
                        }
                        userList = list;
                        // One location thread starts once the list is complete and matches all of
                        // its entries.
                        onRefresh();

                        // This success shows names with placeholder info. The location thread,
                        // already running, sends its own success once addresses are filled in, and
                        // the two messages can arrive in either order.
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_SUCCESS, userList).sendToTarget();
                        }
                    }else
                    if (mHandler != null) {
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                }else {
                    if (mHandler != null) {
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                }
            } catch (IOException | JSONException e) {
                if (mHandler != null) {
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    };

    // 获取好友最近位置并更新列表
    Runnable runnable01 = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs after every member fetch and on every pull-to-refresh, updating the
                // entities in userList in place.
                String response=OkHttpHelper.getCookieActivity("/relation/recentlocation");
                // A response without a code sends nothing, so the list keeps its placeholder text.
                if(JSON.parseObject(response).containsKey("code")){
                    if(JSON.parseObject(response).getString("code").equals("200")){
                        JSONArray data = JSON.parseObject(response).getJSONArray("data");
                        for(int i=0;i<data.size();i++){
                            JSONObject singleobj = JSONObject.parseObject(data.getString(i));//解析JSON对象
                            // Each location record updates the first entity whose uuid equals its
                            // uid, then the inner loop breaks. Records with no matching friend are
                            // ignored, and friends with no record keep the placeholder text.
                            for (UserEntity entity:userList) {
                                if(singleobj.getString("uid").equals(entity.getUuid())){
                                    entity.setLng(singleobj.getString("lng"));
                                    entity.setLat(singleobj.getString("lat"));
                                    entity.setTime(singleobj.getString("time"));
                                    // time must be a millisecond count held as text. It is
                                    // formatted in the device's time zone, and that formatted
                                    // string goes to DateUtils.timeCalculate, whose result follows
                                    // the address in the info text.
                                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.parseLong(entity.getTime()));
                                    entity.setInfo(singleobj.getString("address") + " "+ DateUtils.timeCalculate(time));
                                    // Distance is computed only once the user's own position in
                                    // MyLatLng.latLng is known; otherwise the entity keeps
                                    // whatever distance it already had.
                                    if(MyLatLng.latLng!=null){
                                        LatLng latLng = new LatLng(Double.parseDouble(entity.getLat()),Double.parseDouble(entity.getLng()));
                                        entity.setDistance(PoitDistance.getDistance(MyLatLng.latLng,latLng));
                                    }
                                    // A record without formattedAddress stores an empty poi, and
                                    // poi is one of the values onItemClick passes on.
                                    if(singleobj.containsKey("formattedAddress"))
                                        entity.setPoi(singleobj.getString("formattedAddress"));
                                    else entity.setPoi("");
                                    break;
                                }
                            }
                        }
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_SUCCESS, userList).sendToTarget();
                        }
                    }else
                    if (mHandler != null) {
                        mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                    }
                }
            } catch (IOException | ParseException | JSONException e) {
                if (mHandler != null) {
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    };
    
    @Override
    public void onRefresh() {
        // Pull-to-refresh lands here and fetches only locations again; the friend list itself is
        // reloaded only from onStart.
        new Thread(runnable01).start();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the screen, so the login check and the full reload
        // repeat each time.
        uid=UserInfo.getMyUid(getApplicationContext());
        if (!UserInfo.getMyLoginPass(getApplicationContext())){
            AlertDialog.Builder builder = new AlertDialog.Builder(FriendActivity.this);
            builder.setTitle(R.string.outtitle);
            builder.setMessage(R.string.outmessage);
            // Back and outside taps cannot dismiss the dialog, so its button, which finishes the
            // activity, is the only way out.
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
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

        UserEntity userEntity = (UserEntity) listview.getItemAtPosition(position);
        Intent intent = new Intent(this,FriendInfoActivity.class);
        // The extras carry the entity's current values; lat, lng and poi come only from the
        // location pass, if it has run for this friend.
        intent.putExtra("uuid",userEntity.getUuid());
        intent.putExtra("name",userEntity.getName());
        intent.putExtra("poi",userEntity.getPoi());
        intent.putExtra("lat",userEntity.getLat());
        intent.putExtra("lng",userEntity.getLng());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Removing pending messages and nulling the field lets the workers' null checks drop
            // results that arrive after destruction.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }
}
