/*
 * Lets the signed-in user create a team by name and, optionally, join it straight away. The create
 * button checks the name length on the UI thread, generates a team id with UUID.generateUUID and
 * starts a worker. The worker posts /team/create, then posts /member/create with the same id when
 * the checkbox was ticked and creation returned 200. The worker writes the shared message field
 * and posts to mHandler, which shows that field in teamCreateInfo on the UI thread.
 */
package com.solrivex.finder.ui.add;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.solrivex.finder.utils.UUID;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;

@SuppressWarnings("all")
public class AddTeamActivity extends AppCompatActivity {
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;

    private TextView teamCreateInfo;
    /**
     * The click listener and the worker both write this text. The handler shows the field as it
     * stands when the message is handled, not msg.obj.
     */
    private String message = "提示信息";

    /**
     * Built on the UI thread during field initialisation, so its handler runs there; both codes
     * show the text in the same way.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS://成功
                    teamCreateInfo.setText(message);
                    teamCreateInfo.setVisibility(View.VISIBLE);
                    break;
                case MSG_FAILURE://失败
                    teamCreateInfo.setText(message);
                    teamCreateInfo.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_team);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("创建团队");
        actionBar.setHomeButtonEnabled(true);//设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);

        //获取登录信息
        boolean isLoged = UserInfo.getMyLoginPass(getApplicationContext());
        if (!isLoged) {
            finish();
        }

        // This is a static field of the helper, so the screen that assigned it last is the context
        // in place for later requests.
        OkHttpHelper.mContext = this;
        TextView name = findViewById(R.id.create_team_name);
        final CheckBox checkBox = findViewById(R.id.create_team_checkBox);
        final Button addTeam = findViewById(R.id.create_team_button);
        teamCreateInfo = findViewById(R.id.create_team_info);
        TextView create_team_open_vip = findViewById(R.id.create_team_open_vip);

        create_team_open_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddTeamActivity.this, PayActivity.class);
                startActivity(intent);
            }
        });

        // Only relabels the button. The box's state is read once when the create button is tapped.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkBox.isChecked()) {
                    addTeam.setText("创建团队并加入");
                }else {
                    addTeam.setText("创建团队");
                }
            }
        });

        addTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length is counted in chars on the untrimmed text: 0 and 16 are rejected and
                // 1 to 15 pass, so a single space is accepted as a name.
                if(name.getText().toString().length() == 0 || name.getText().toString().length() > 15){
                    message = "团队名称不能为空并不超过15个字";
                    if (mHandler != null) {
                        mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                    }
                }else {
                    // The id is generated on the client and captured as final, so the create
                    // request and the later join request name the same team.
                    final String tuuid = UUID.generateUUID();
                    // The box is read on the UI thread before the worker starts.
                    final boolean join = checkBox.isChecked();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String url = "/team/create";
                            String content = "{\"tuuid\":\"" + tuuid + "\","
                                        + "\"name\":" + JSON.toJSONString(name.getText().toString()) + "}";
                            try {
                                String response = OkHttpHelper.postCookieActivityJump(url, content);
                                if(JSON.parseObject(response).containsKey("code")){
                                    if(JSON.parseObject(response).getString("code").equals("200")){
                                        // When join is set, no text is written here on success;
                                        // the join step below sets the final text.
                                        if(!join){
                                            message = name.getText().toString() + "创建成功";//创建团队成功
                                        }
                                    }else {
                                        message = JSON.parseObject(response).getString("message");//创建团队失败
                                    }
                                    if (mHandler != null) {
                                        // This first post uses MSG_FAILURE both for a success and
                                        // for a refusal from the server; the handler shows them
                                        // alike.
                                        mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                    }
                                }else {//返回的内容没有code
                                    message = "团队创建失败，出现异常";//创建团队失败
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                    }
                                }
                                //是否加入该团队
                                if(join && "200".equals(JSON.parseObject(response).getString("code"))){//加入
                                    String murl = "/member/create";
                                    String mcontent = "{\"tuuid\":\"" + tuuid + "\"}";
                                    // The join body carries only tuuid.
                                    String mresponse = OkHttpHelper.postCookieActivityJump(murl, mcontent);
                                    if(JSON.parseObject(mresponse).containsKey("code")) {
                                        if (JSON.parseObject(mresponse).getString("code").equals("200")) {
                                            message = "团队创建并加入成功";//创建并加入团队成功
                                        } else {
                                            message = JSON.parseObject(mresponse).getString("message");//创建并加入团队失败
                                        }
                                        if (mHandler != null) {
                                            mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
                                        }
                                    }else{//返回的内容没有code
                                        message = "团队创建失败，出现异常";//创建团队失败
                                        if (mHandler != null) {
                                            mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                        }
                                    }
                                }
                            } catch (IOException | JSONException e) {
                                // Covers a failed request or a body that cannot be parsed, in
                                // either the create step or the join step.
                                message = "团队创建失败，出现异常";//创建团队失败
                                if (mHandler != null) {
                                    mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                }
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }
            }
        });

        if(MyConfig.openVip == false){
            create_team_open_vip.setVisibility(View.INVISIBLE);
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
