/*
 * Shows a person passed in through the Intent extras and lets the signed-in user send them a
 * friend request with an optional remark. onCreate fills the views from the extras fuuid, fname,
 * fphone and ftype. The add button checks the input on the UI thread, then hands the request to a
 * new worker thread. The worker builds a JSON body and posts it through OkHttpHelper: when
 * MyConfig.review is true it uses /relation/createv2 and also notifies the friend through
 * MapService.myMqttPublish, otherwise it uses /relation/create. Every outcome goes back as a
 * message to mHandler, which shows its text in userAddInfo on the UI thread.
 */
package com.solrivex.finder.ui.add;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.ui.vip.PayActivity;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;

@SuppressWarnings("All")
public class AddFamilyActivity extends AppCompatActivity {
    /**
     * The two codes only choose the handler's case branch; both branches show msg.obj in the same
     * way.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;

    /**
     * Starts as the fname extra and is replaced by a non-blank remark on the add tap. The worker
     * reads it later, so the remark must be stored before the thread starts.
     */
    private String name;
    private TextView userAddInfo;
    /**
     * Written by both the UI and worker threads. Each message carries its own text in msg.obj, which
     * the handler shows.
     */
    private String message = "提示信息";

    /**
     * 子线程给主线程发送消息
     */
    private Handler mHandler = new Handler() {
        // The Handler is built during field initialisation on the UI thread, so handleMessage runs
        // there and may touch userAddInfo; worker threads only post to it.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS://成功
                    userAddInfo.setText((String) msg.obj);
                    userAddInfo.setVisibility(View.VISIBLE);
                    break;
                case MSG_FAILURE://失败
                    userAddInfo.setText((String) msg.obj);
                    userAddInfo.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_family);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("添加好友");
        actionBar.setHomeButtonEnabled(true);//设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);

        //获取登录信息
        boolean isLoged = UserInfo.getMyLoginPass(getApplicationContext());
        if (!isLoged) {
            finish();
        }

        TextView famil_name = findViewById(R.id.famil_name);
        TextView famil_info = findViewById(R.id.famil_info);
        EditText user_remark_name = findViewById(R.id.user_remark_name);
        TextView user_add = findViewById(R.id.user_add);
        userAddInfo = findViewById(R.id.user_add_info);

        TextView user_open_vip = findViewById(R.id.user_open_vip);

        //接收数据
        Intent intent = getIntent();
        // fuuid is compared with the user's own id and goes unescaped into the request body and
        // the publish topic. ftype is put into the body as a raw JSON value, so 1 stays a number
        // and a missing extra becomes the literal null.
        final String fuuid = intent.getStringExtra("fuuid");
        name = intent.getStringExtra("fname");
        final String fphone = intent.getStringExtra("fphone");
        final String ftype = intent.getStringExtra("ftype");

        //显示数据
        famil_name.setText(name);
        // The sender may pass the text "null"; it is shown as an empty info line rather than the
        // word null.
        if(fphone.equals("null")){
            famil_info.setText("");
        }else{
            famil_info.setText(fphone);
        }

        // This is a static field of the helper, so the screen that assigned it last is the context
        // in place for later requests.
        OkHttpHelper.mContext = this;

        user_open_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddFamilyActivity.this, PayActivity.class);
                startActivity(intent);
            }
        });

        user_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The self-add check comes before any network work. Its failure is posted through
                // the handler like every other result, even though this code already runs on the
                // UI thread.
                if(fuuid.equals(UserInfo.getMyUid(getApplicationContext()))){
                    message = "不能添加自己为好友";
                    if (mHandler != null) {
                        mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                    }
                }else{
                    // The length is counted in chars on the raw text, spaces included. "abcdefg"
                    // (7 chars) is rejected, and so are six spaces plus one letter, even though
                    // the trimmed remark is one char.
                    if(user_remark_name.getText().length() > 6){
                        message = "备注不能超过6个汉字";
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                        }
                    }else{
                        //备注框内的输入新备注：trim().length()==0为去掉空的字符串后的长度即除去\n\t\r等后的长度，是否等于0
                        if(user_remark_name.getText().toString().trim().length() == 0 ){
                            //不输备注框内
                        }else{
                            // The untrimmed remark is kept, so leading or trailing spaces reach
                            // the server as typed.
                            name = user_remark_name.getText().toString();
                        }
                        // The network call runs off the UI thread, and everything it reports goes
                        // back through mHandler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String content = "";
                                try {
                                    if(MyConfig.review == true){
                                        String url = "/relation/createv2";
                                        // fastjson escapes the remark, so a"b is sent as "a\"b".
                                        // String.valueOf turns a null name into the text null.
                                        content = "{\"fuuid\":\"" + fuuid + "\","
                                                    + "\"remark\":" + JSON.toJSONString(String.valueOf(name)) + ","
                                                    + "\"type\":" + ftype + "}";
                                        String response = OkHttpHelper.postCookieActivityJump(url, content);
                                        // Each check parses the response again. A body that is not
                                        // JSON throws JSONException, which is caught below and
                                        // gets the generic failure text. The code is read as a
                                        // string, so a numeric 200 also matches.
                                        if(JSON.parseObject(response).containsKey("code")){
                                            if(JSON.parseObject(response).getString("code").equals("200")){
                                                message = "申请添加好友成功，等待好友同意";//添加好友成功

                                                //通知好友
                                                String notifyTitle = "好友申请";
                                                // The user's own name is spliced into the text, and
                                                // the whole content is escaped by toJSONString when
                                                // it is appended; the fixed title is appended as is.
                                                String notifyContent = "您的好友：" + UserInfo.getMyName(getApplicationContext()) + " 申请添加好友，同意后对方能查看您的位置信息，请审批！";
                                                StringBuffer sendMessage = new StringBuffer();
                                                sendMessage.append("{\"title\":\"").append(notifyTitle).append("\",");
                                                sendMessage.append("\"content\":").append(JSON.toJSONString(notifyContent)).append(",");
                                                // type, device and timeInterval are all sent as JSON
                                                // strings ("3", "all", "1"), not as numbers.
                                                sendMessage.append("\"type\":\"").append(3).append("\",");
                                                sendMessage.append("\"device\":\"").append("all").append("\",");
                                                sendMessage.append("\"timeInterval\":\"").append(1).append("\"}");
                                                // The topic is "message/" plus fuuid, so only that
                                                // person is notified, and only after the server
                                                // answered 200.
                                                MapService.myMqttPublish.publishMsg("message/" + fuuid, sendMessage.toString());//给id为fuuid的好友发送消息

                                            } else {
                                                message = JSON.parseObject(response).getString("message");//添加好友失败
                                            }
                                            if (mHandler != null) {
                                                // A refusal from the server is still posted as
                                                // MSG_SUCCESS, carrying the server's message. Only a
                                                // missing code or an exception uses MSG_FAILURE.
                                                mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
                                            }
                                        } else {//返回的内容没有code
                                            message = "添加失败，出现异常";//添加好友失败
                                            if (mHandler != null) {
                                                mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                            }
                                        }
                                    }else{
                                        String url = "/relation/create";
                                        content = "{\"fuuid\":\"" + fuuid + "\","
                                                    + "\"remark\":" + JSON.toJSONString(String.valueOf(name)) + ","
                                                    + "\"type\":" + ftype + "}";
                                        String response = OkHttpHelper.postCookieActivityJump(url, content);
                                        if(JSON.parseObject(response).containsKey("code")){
                                            if(JSON.parseObject(response).getString("code").equals("200")){
                                                // This path reports the friend as added at once,
                                                // using the remark if one was entered.
                                                message = name + "添加成功";//添加好友成功
                                            } else {
                                                message = JSON.parseObject(response).getString("message");//添加好友失败
                                            }
                                            if (mHandler != null) {
                                                mHandler.obtainMessage(MSG_SUCCESS, message).sendToTarget();
                                            }
                                        }else{//返回的内容没有code
                                            message = "添加失败，出现异常";//添加好友失败
                                            if (mHandler != null) {
                                                mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                            }
                                        }

                                    }
                                } catch (IOException | JSONException e) {
                                    // An IOException from the request and a JSONException from
                                    // parsing share this generic text; the stack trace goes to
                                    // standard error.
                                    message = "添加失败，出现异常";//添加好友失败
                                    if (mHandler != null) {
                                        mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                                    }
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            }
        });

        //不开放vip的话将开通vip隐藏
        if(MyConfig.openVip == false){
            user_open_vip.setVisibility(View.INVISIBLE);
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
