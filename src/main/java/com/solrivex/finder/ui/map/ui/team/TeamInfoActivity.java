/*
 * Shows the settings of one team and lets the user act on it, using extras the caller puts in the
 * intent (tuuid, muuid, tname, tphone). onCreate compares muuid with the stored user id to choose
 * between the owner rows (rename, members, dissolve) and the member-only unfollow row, and wires
 * each row to a screen or a confirmation dialog. onStart refreshes the shown team name and starts
 * getMyRemark, whose result reaches mHandler to fill in or hide the nickname row. Dissolving and
 * unfollowing each post the team id from a worker thread, report the outcome through runOnUiThread
 * and close the screen on success.
 */
package com.solrivex.finder.ui.map.ui.team;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.ui.qr.QrActivity;
import com.solrivex.finder.ui.setting.EditInfoActivity;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;

public class TeamInfoActivity extends AppCompatActivity {
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;

    private LinearLayout info_layout_my_name;
    private TextView info__my_name;
    private TextView info__tema_name;
    /**
     * tuuid and name come from the intent and stay fixed. myname and hasRemark are written by
     * getMyRemark's worker thread and read by mHandler.
     */
    private String tuuid;
    private String name;
    private String myname;
    private boolean hasRemark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_info);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("团队信息");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Stores this activity in the helper's static context field before any request from this
        // screen is started.
        OkHttpHelper.mContext=this;

        LinearLayout info_layout_qr=findViewById(R.id.info_layout_qr);
        info_layout_my_name=findViewById(R.id.info_layout_my_name);
        info__my_name=findViewById(R.id.info__my_name);
        LinearLayout info_layout_team_name=findViewById(R.id.info_layout_team_name);
        info__tema_name= findViewById(R.id.info__tema_name);
        LinearLayout info_layout_team_member=findViewById(R.id.info_layout_team_member);
        LinearLayout info_layout_deleted=findViewById(R.id.info_layout_deleted);
        LinearLayout info_layout_cancel=findViewById(R.id.info_layout_cancel);

        Intent intent = getIntent();
        intent.getIntExtra("ftype",0);
        tuuid = intent.getStringExtra("tuuid");
        String muuid=intent.getStringExtra("muuid");
        String phone=intent.getStringExtra("tphone");
        name=intent.getStringExtra("tname");


        // The team owner can manage the team; other members can only unfollow it
        if(muuid.equals(UserInfo.getMyUid(getApplicationContext()))){
            info_layout_cancel.setVisibility(View.GONE);
        }
        else {
            info_layout_team_name.setVisibility(View.GONE);
            info_layout_team_member.setVisibility(View.GONE);
            info_layout_deleted.setVisibility(View.GONE);
        }
        // The QR and nickname rows stay visible for both roles. The QR screen gets the team extras
        // plus ftype 2.
        info_layout_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), QrActivity.class);
                intent.putExtra("tuuid",tuuid);
                intent.putExtra("muuid",muuid);
                intent.putExtra("tname",name);
                intent.putExtra("ftype",2);
                intent.putExtra("tphone",phone);
                startActivity(intent);
            }
        });

        // Passes the last fetched remark as the value to edit. It is null until getMyRemark has
        // delivered one.
        info_layout_my_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(TeamInfoActivity.this, EditInfoActivity.class);
                intent.putExtra("key","我在该团队的昵称");
                intent.putExtra("value",myname);
                intent.putExtra("uuid",tuuid);
                startActivity(intent);
            }
        });

        // The edit screen starts from the intent name, even when onStart displayed an override
        // from MyLatLng.teamName.
        info_layout_team_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(TeamInfoActivity.this, EditInfoActivity.class);
                intent.putExtra("key","团队名称");
                intent.putExtra("value",name);
                intent.putExtra("uuid",tuuid);
                startActivity(intent);
            }
        });

        // Only the team id is passed to the member screen.
        info_layout_team_member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),TeamMemberActivity.class);
                intent.putExtra("tuuid",tuuid);
                startActivity(intent);
            }
        });

        // Nothing is sent until the user confirms; the negative button only closes the dialog.
        info_layout_deleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TeamInfoActivity.this);
                builder.setTitle("确定解散团队 " +name+ " 吗" );
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteTeam runs on its own thread, so this click handler returns
                                // at once.
                                deleteTeam(tuuid);
                            }
                        });

                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });

        info_layout_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TeamInfoActivity.this);
                builder.setTitle("确定取消关注 " +name+ " 吗" );
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The team id is passed as fuuid; deleteFriend sends it to the
                                // relation endpoint.
                                deleteFriend(tuuid);
                            }
                        });

                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // A non-empty MyLatLng.teamName overrides the intent name once and is then reset to empty.
        // The name field keeps the intent value, so the dialogs still show it.
        if(MyLatLng.teamName.equals("")) {
            info__tema_name.setText(name);
        }
        else {
            info__tema_name.setText(MyLatLng.teamName);
            MyLatLng.teamName="";
        }

        // Runs on every start, so returning from the nickname edit screen fetches the remark
        // again.
        getMyRemark(tuuid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound through the no-argument constructor to the looper of the thread that constructs the
     * activity, where the views are touched. MSG_SUCCESS reads the fields rather than msg.obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    if(hasRemark) {
                        info__my_name.setText(myname);
                    }
                    else {
                        // With no remark the whole nickname row is hidden, which also removes its
                        // click target.
                        info_layout_my_name.setVisibility(View.GONE);
                    }
                    break;
                case MSG_FAILURE:
                    if(getApplicationContext()!=null) {
                        Toast.makeText(getApplicationContext(), "好友删除失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };


    /**
     * Posts the dissolve request off the main thread. A response without a code shows nothing; a
     * code other than 200, an IOException or a JSONException shows the failure toast.
     */
    private void deleteTeam(String tuuid){
        new Thread(new Runnable() {
            @Override
            public void run() {

                // JSON.toJSONString quotes and escapes the id. For example, tuuid abc gives the
                // body {"tuuid":"abc"}.
                String str = "{\"tuuid\":" + JSON.toJSONString(tuuid) + "}";
                try {
                    String response = OkHttpHelper.postCookieActivity("/team/delete",str);
                    if(JSON.parseObject(response).containsKey("code")) {
                        if (JSON.parseObject(response).getString("code").equals("200")) {
                            // The toast is shown on the main thread, then the screen closes
                            runOnUiThread(() -> {
                                Toast.makeText(getApplicationContext(), name+"团队解散成功", Toast.LENGTH_SHORT).show();
                                finish();
                            });
                        }
                        else {
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "解散团队失败", Toast.LENGTH_SHORT).show());
                        }
                    }
                } catch (IOException | JSONException e) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "解散团队失败", Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Follows the same flow as deleteTeam against the relation endpoint, with the id sent under
     * the key fuuid. For example, fuuid abc gives {"fuuid":"abc"}. On success it shows a toast and
     * closes the screen.
     */
    private void deleteFriend(String fuuid){
        new Thread(new Runnable() {
            @Override
            public void run() {

                String str = "{\"fuuid\":" + JSON.toJSONString(fuuid) + "}";
                try {
                    String response = OkHttpHelper.postCookieActivity("/relation/deleteteam",str);
                    if(JSON.parseObject(response).containsKey("code")) {
                        if (JSON.parseObject(response).getString("code").equals("200")) {
                            runOnUiThread(() -> {
                                Toast.makeText(getApplicationContext(), "取消关注成功", Toast.LENGTH_SHORT).show();
                                finish();
                            });
                        }
                        else {
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show());
                        }
                    }
                } catch (IOException | JSONException e) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Fetches this user's remark in the team. Only a 200 response sends MSG_SUCCESS. Any other
     * code, a missing code or a caught exception sends nothing, so the row keeps whatever it
     * showed before.
     */
    private void getMyRemark(String tuuid){
        new Thread(new Runnable() {
            @Override
            public void run() {

                String str = "{\"tuuid\":" + JSON.toJSONString(tuuid) + "}";
                try {
                    String response = OkHttpHelper.postCookieActivity("/member/myremark",str);
                    if(JSON.parseObject(response).containsKey("code")) {
                        if (JSON.parseObject(response).getString("code").equals("200")) {
                            JSONArray jsonArray = JSON.parseObject(response).getJSONArray("data");

                            // Only the first entry's remark is used. If data is empty, myname
                            // keeps its previous value, but hasRemark set to false makes the
                            // handler hide the row instead of showing it.
                            if(jsonArray.size()>0) {
                                hasRemark=true;
                                myname=jsonArray.getJSONObject(0).getString("remark");
                            }
                            else {
                                hasRemark=false;
                            }

                            // hasRemark and myname are written on this worker thread before the
                            // message is sent, so handleMessage on the main thread reads the
                            // values from this response.
                            mHandler.obtainMessage(MSG_SUCCESS,myname).sendToTarget();
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

}
