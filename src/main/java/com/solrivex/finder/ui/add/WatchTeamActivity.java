/*
 * Shows a team passed in through the Intent extras and lets the signed-in user follow it,
 * optionally joining it first. The follow button starts a worker. When the checkbox is ticked at
 * that moment, the worker posts /member/create with fuuid as the team id, and only on a 200 answer
 * posts the follow request to /relation/create. When the box is not ticked, it posts the follow
 * request alone. Every outcome is written to the shared message field and posted to mHandler,
 * which shows that field in teamAddInfo on the UI thread.
 */
package com.solrivex.finder.ui.add;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.ui.vip.PayActivity;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;

@SuppressWarnings("all")
public class WatchTeamActivity extends AppCompatActivity {
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;

    /**
     * Team name from the fname extra. It is used as the remark in the follow body and in the
     * success texts.
     */
    private String name;
    /**
     * Raw ftype extra, put unquoted into the body as the JSON type value; 2 stays a number, and
     * null becomes the literal null.
     */
    private String fType;
    private TextView teamAddInfo;
    private String message = "提示信息";
    /**
     * Runs on the UI thread and shows the message field as it stands when the message is handled,
     * not msg.obj; both codes show the text in the same way.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS://成功
                    teamAddInfo.setText(message);
                    teamAddInfo.setVisibility(View.VISIBLE);
                    break;
                case MSG_FAILURE://失败
                    teamAddInfo.setText(message);
                    teamAddInfo.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_watch_team);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("关注团队");
        actionBar.setHomeButtonEnabled(true);//设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);

        //获取登录信息
        boolean isLoged = UserInfo.getMyLoginPass(getApplicationContext());
        if (!isLoged) {
            finish();
        }

        TextView team_name = (TextView) findViewById(R.id.team_name);
        TextView team_info = (TextView) findViewById(R.id.team_info);
        final CheckBox checkBox = findViewById(R.id.team_checkBox);
        final TextView team_watch = (TextView) findViewById(R.id.team_watch);
        teamAddInfo = (TextView) findViewById(R.id.team_add_info);
        TextView tean_open_vip = (TextView) findViewById(R.id.tean_open_vip);

        //接收数据
        Intent intent = getIntent();
        final String fuuid = intent.getStringExtra("fuuid");
        name = intent.getStringExtra("fname");
        String fphone = intent.getStringExtra("fphone");
        fType = intent.getStringExtra("ftype");

        //显示数据
        team_name.setText(name);
        team_info.setText(fphone);

        // This is a static field of the helper, so the screen that assigned it last is the context
        // in place for later requests.
        OkHttpHelper.mContext = this;

        tean_open_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WatchTeamActivity.this, PayActivity.class);
                startActivity(intent);
            }
        });

        // Only relabels the button; the worker reads the box itself when it runs.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkBox.isChecked()) {
                    team_watch.setText("添加关注并加入");
                }else {
                    team_watch.setText("添加关注");
                }
            }
        });

        team_watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts its own worker, with no checks beforehand.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = "/relation/create";
                        // Built before the branch and reused for the follow request in both paths.
                        // The name is JSON-escaped; fuuid is inserted without escaping.
                        String content = "{\"fuuid\":\"" + fuuid + "\","
                                    + "\"remark\":" + JSON.toJSONString(name) + ","
                                    + "\"type\":" + fType + "}";
                        try {
                            //关注并加入
                            if(checkBox.isChecked()){
                                String murl = "/member/create";
                                // The same fuuid extra is used here as the team id and in the
                                // follow body as fuuid.
                                String mcontent = "{\"tuuid\":\"" + fuuid + "\"}";
                                String mresponse = OkHttpHelper.postCookieActivityJump(murl, mcontent);
                                if(JSON.parseObject(mresponse).containsKey("code")) {
                                    if (JSON.parseObject(mresponse).getString("code").equals("200")) {
                                        //加入成功后关注
                                        String response = OkHttpHelper.postCookieActivityJump(url, content);
                                        if(JSON.parseObject(response).containsKey("code")){
                                            if(JSON.parseObject(response).getString("code").equals("200")){
                                                message = name + "关注并加入成功";//添加关注并加入团队成功
                                            } else {
                                                message = JSON.parseObject(response).getString("message");//添加关注并加入团队失败
                                            }
                                            if (mHandler != null) {
                                                // A refusal of the follow from the server is still
                                                // posted as MSG_SUCCESS, carrying the server's
                                                // message.
                                                mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
                                            }
                                        }else {
                                            message = "关注失败，出现异常";//关注失败
                                            if (mHandler != null) {
                                                mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                            }
                                        }
                                    }else{
                                        // On a refused join, the server's reason becomes the text
                                        // and no follow request is sent.
                                        message = JSON.parseObject(mresponse).getString("message");//关注失败
                                    }
                                    // This post runs after both the join-success branch and the
                                    // join-refusal branch, so a successful join posts a second
                                    // time with the text already set.
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
                                    }
                                }else{//返回的内容没有code
                                    message = "关注失败，出现异常";//关注失败
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                    }
                                }
                            }else{//不加入团队，直接关注
                                // Without a join, only the follow request is sent, using the body
                                // built above.
                                String response = OkHttpHelper.postCookieActivityJump(url, content);
                                if(JSON.parseObject(response).containsKey("code")){
                                    if(JSON.parseObject(response).getString("code").equals("200")){
                                        message = name + "关注成功";//添加关注团队成功
                                    } else {
                                        message = JSON.parseObject(response).getString("message");//添加关注团队失败
                                    }
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
                                    }
                                }else {
                                    message = "关注失败，出现异常";//关注失败
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                    }
                                }
                            }
                        } catch (IOException | JSONException e) {
                            // Any IOException or JSONException from either request ends here with
                            // one generic text; the stack trace goes to standard error.
                            message = "关注失败，出现异常";//关注失败
                            if (mHandler != null) {
                                mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                            }
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        });

        //不开放vip的话将开通vip隐藏
        if(MyConfig.openVip == false){
            tean_open_vip.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the screen; every item, including this one, is
        // still passed to the superclass.
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
