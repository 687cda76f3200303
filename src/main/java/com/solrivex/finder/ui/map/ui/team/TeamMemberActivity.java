/*
 * Lists the members of the team named by the "tuuid" extra and lets the user remove one after
 * confirming. Loading runs in two stages. runnable posts the team id to "/member/team" and builds
 * the rows, then starts runnable01, which fetches recent locations and fills in address, time and
 * distance on those same row objects. Both stages report through mHandler, which redraws from the
 * userList field on the main thread. Pull-to-refresh reruns only the location stage, while a
 * successful delete reruns the full load. onStart sets uid before any fetch and shows a dialog
 * that cannot be cancelled, which finishes the activity when the user is not logged in.
 */
package com.solrivex.finder.ui.map.ui.team;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class TeamMemberActivity extends AppCompatActivity implements RefreshListView.IRefreshListener, AdapterView.OnItemClickListener {
    
    private static final int MSG_SUCCESS = 0;

    private static final int MSG_FAILURE = 1;

     private RefreshListView listview;

    private MyAdapter adapter;

    /**
     * Replaced in onStart with the stored user id before either fetch starts; runnable compares it
     * with each "fuuid" to find the current user's row.
     */
    private String uid = "110";

    private ArrayList<UserEntity> userList;

    /**
     * Read once in onCreate and used by both the member list request and the delete request.
     */
    private String tuuid;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_member);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("成员管理");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        userList = new ArrayList<>();
        // Sets the static context in OkHttpHelper to this activity before any request is made.
        OkHttpHelper.mContext = this;

        tuuid = getIntent().getStringExtra("tuuid");
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //刷新数据
    private void showList(ArrayList<UserEntity> userList) {
        if (adapter == null) {
            listview = (RefreshListView) findViewById(R.id.teammemberactivity_listview);		//得到ListView id
            listview.setOnItemClickListener(this);		//listview设置触摸监听事件
            listview.setIRefreshListener(this);	//设置刷新监听

            adapter = new MyAdapter(TeamMemberActivity.this, userList);		//用userList创建适配器
            listview.setAdapter(adapter);		//listview绑定适配器
        }else {
            adapter.onDataChange(userList);		//用新数据刷新适配器
        }
    }

    //获取后台传过来的数据
    private void setRefreshData() {
        // Full load (member list, then locations), unlike onRefresh below, which only re-fetches
        // locations for the rows already in userList.
        new Thread(runnable).start();
    }

    //-----listview刷新的逻辑操作-----
    //刷新操作：更新成员位置
    @Override
    public void onRefresh() {
        new Thread(runnable01).start();
    }

    //准备获取后台信息
    @Override
    public void onStart() {
        super.onStart();
        // uid is refreshed before the login check so every fetch started afterwards matches
        // against the current user.
        uid = UserInfo.getMyUid(getApplicationContext());
        if(!UserInfo.getMyLoginPass(getApplicationContext())) {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(R.string.outtitle);
            builder.setMessage(R.string.outmessage);
            // With cancelling off, only the button dismisses the dialog, so a failed login check
            // always ends in finish().
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }else {
            setRefreshData();
        }
    }

    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Built by string concatenation with tuuid inserted as is; a missing extra becomes the
            // text null inside the quotes.
            String sendjson = "{\"tuuid\":\"" + tuuid + "\"}";
            try {
                String response = OkHttpHelper.postCookieActivity("/member/team", sendjson);
                if(JSON.parseObject(response).containsKey("code")) {
                    if (JSON.parseObject(response).getString("code").equals("200")) {
                        // Built apart and then put in place of userList whole, so the list that is
                        // shown or walked by the location fetch never changes under it.
                        ArrayList<UserEntity> list = new ArrayList<>();
                        JSONArray jsonArray = JSON.parseObject(response).getJSONArray("data");
                        JSONObject jsonObject;
                        for (int i=0; i<jsonArray.size(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            UserEntity userEntity = new UserEntity();
                            userEntity.setImage(R.drawable.person);
                            userEntity.setUuid(jsonObject.getString("fuuid"));
                            userEntity.setName(jsonObject.getString("remark"));
                            // The current user's row takes position and city from MyLatLng instead
                            // of the server, with distance "0米", once the device has a location.
                            if(jsonObject.getString("fuuid").equals(uid) && MyLatLng.latLng != null) {
                                userEntity.setLng(String.valueOf(MyLatLng.latLng.longitude));
                                userEntity.setLat(String.valueOf(MyLatLng.latLng.latitude));
                                userEntity.setInfo(MyLatLng.city + " 刚刚");
                                userEntity.setDistance("0米");
                            }else {
                                userEntity.setInfo("暂未位置信息");
                            }
                            list.add(i, userEntity);
                        }
                        // The field is swapped on this worker thread; runnable01, started next,
                        // reads the field and so walks this new list.
                        userList = list;
                        // fetch member locations once the list is complete
                        onRefresh();

                        if(mHandler != null) {
                            // The list is shown now with the placeholder info, and runnable01
                            // later sends a second MSG_SUCCESS that redraws it with locations;
                            // mHandler ignores msg.obj and reads the userList field.
                            mHandler.obtainMessage(MSG_SUCCESS, userList).sendToTarget();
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


    /**
     * Merges "/relation/recentlocation" into the existing rows without clearing them. Each
     * location goes to the first member whose uuid equals its "uid", and locations for users not
     * in the list are ignored. A response without "code" does nothing, and a failed request or
     * parse sends MSG_FAILURE.
     */
    Runnable runnable01 = new Runnable() {
        @Override
        public void run() {
            try {
                String response = OkHttpHelper.getCookieActivity("/relation/recentlocation");

                if(JSON.parseObject(response).containsKey("code")) {

                    if (JSON.parseObject(response).getString("code").equals("200")) {
                        JSONArray jsonArray = JSON.parseObject(response).getJSONArray("data");
                        for (int i=0; i<jsonArray.size(); i++) {
                            // Each element is re-parsed from its string form into its own
                            // JSONObject.
                            JSONObject jsonObject = JSONObject.parseObject(jsonArray.getString(i));
                            for(UserEntity userEntity : userList) {
                                if(jsonObject.getString("uid").equals(userEntity.getUuid())) {
                                    userEntity.setLng(jsonObject.getString("lng"));
                                    userEntity.setLat(jsonObject.getString("lat"));
                                    userEntity.setTime(jsonObject.getString("time"));
                                    // "time" must be a millisecond count in decimal; it is
                                    // formatted as "yyyy-MM-dd HH:mm:ss" and handed to
                                    // DateUtils.timeCalculate, which may throw the ParseException
                                    // caught below.
                                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.parseLong(userEntity.getTime()));
                                    userEntity.setInfo(jsonObject.getString("address") + " " + DateUtils.timeCalculate(time));
                                    // Without a device location the distance is left as it was,
                                    // for example "0米" on the current user's row or unset on the
                                    // others.
                                    if(MyLatLng.latLng != null) {
                                        LatLng latLng = new LatLng(Double.parseDouble(userEntity.getLat()), Double.parseDouble(userEntity.getLng()));
                                         userEntity.setDistance(PoitDistance.getDistance(MyLatLng.latLng, latLng));
                                    }
                                    break;
                                }
                            }
                        }
                        if(mHandler != null) {
                            mHandler.obtainMessage(MSG_SUCCESS, userList).sendToTarget();
                        }
                    }else {
                        if(mHandler != null) {
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
                    }
                }

            }catch (IOException | ParseException | JSONException e) {
                if(mHandler != null) {
                    mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                }
                e.printStackTrace();
            }
        }
    };

    private android.os.Handler mHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    // showList reads userList when this task runs, so it shows whichever list the
                    // field holds at that moment, not the one sent in the message.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showList(userList);
                            // Called after every successful load, including the automatic ones
                            // from onStart and delete, not only after a pull.
                            listview.refreshComplete();
                        }
                    });

                    break;
                case MSG_FAILURE:
                    if (getApplicationContext() != null)
                        Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    if (listview != null)
                        listview.refreshComplete();
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // final so the dialog's click listener can use the tapped member.
        final UserEntity userEntity = (UserEntity) listview.getItemAtPosition(position);

        //弹出询问
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("确定删除成员 " + userEntity.getName() + " 吗");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the activity's team id together with the tapped member's "fuuid" value.
                deleteTeamMember(tuuid, userEntity.getUuid());
            }
        });
        // The negative button only dismisses the dialog.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

    }

    @Override
    protected void onDestroy() {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }

    //删除成员
    private void deleteTeamMember(String tuuid, String fuuid) {
        //请求网络
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sendjson = "{\"tuuid\":\"" + tuuid + "\",\"fuuid\":\"" + fuuid + "\"}";
                try {
                    String response = OkHttpHelper.postCookieActivity("/member/delete", sendjson);
                    // The full response body is logged under the "runcare" tag before it is
                    // parsed.
                    Log.i("runcare", response);
                    if(JSON.parseObject(response).containsKey("code")) {
                        if (JSON.parseObject(response).getString("code").equals("200")) {
                            // Runs from this worker thread and starts another thread for a full
                            // reload, which in turn starts a location fetch.
                            setRefreshData();
                        } else {
                            // Toasts must be shown on the main thread, so this posts to it; a
                            // response without "code", or an IOException, shows nothing.
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "成员删除失败", Toast.LENGTH_SHORT).show());
                        }
                    }
                }catch (IOException | JSONException e) {
                    // A failed request or an unparseable body leaves the list unchanged and tells
                    // the user nothing.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
