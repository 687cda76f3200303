/*
 * Shows one message passed in through Intent extras and talks to the server on worker threads. On
 * open it posts the message's state to /message/state. When the type extra is 3 it also fetches
 * /relation/infoReview for the sender, and through mHandler it then shows either the reject and
 * accept buttons or a result text. Pressing a button posts the decision to /relation/review. On a
 * 200 code it publishes a notice to the sender's "message/" topic and then closes the screen via
 * MSG_SUCCESS. A link view appears only when the url extra contains "http", and tapping it opens
 * that address with ACTION_VIEW.
 */
package com.solrivex.finder.ui.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solrivex.finder.R;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;

public class MessageDetail extends AppCompatActivity {
    /**
     * MSG_SUCCESS makes the handler close the screen, and MSG_REVIEW makes it show the fetched
     * result.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;
    private static final int MSG_REVIEW = 2;
    /**
     * Written on the infoReview worker thread before MSG_REVIEW is sent. The handler reads this
     * field rather than msg.obj, so the field must be set before sending.
     */
    private int reviewResult;
    private Button rejectButton;
    private Button acceptButton;
    private TextView remind;

    // 创建一个handler
    private Handler mHandler = new Handler() {
        // The handler is created on the main thread, so all widget changes in response to the
        // worker threads happen here.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS: {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    break;
                }
                case MSG_REVIEW: {
                    // Only the values 0, 1 and 2 change anything. Any other value leaves the
                    // buttons and remind text as the layout set them.
                    if(reviewResult == 0) {
                        rejectButton.setVisibility(View.VISIBLE);
                        acceptButton.setVisibility(View.VISIBLE);
                    } else if(reviewResult == 1) {
                        remind.setVisibility(View.VISIBLE);
                        remind.setText("已通过");
                    } else if(reviewResult == 2) {
                        remind.setVisibility(View.VISIBLE);
                        remind.setText("已拒绝");
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("返回");
        actionBar.setHomeButtonEnabled(true);//设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);//设置返回键可被点击

        // Points the shared static network context at this activity. MessageActivity sets the same
        // field in its onCreate, so the activity created last holds it.
        OkHttpHelper.mContext = this;

        Intent intent = getIntent();
        TextView title = (TextView) findViewById(R.id.message_detail_title);
        TextView fromUser = (TextView) findViewById(R.id.message_detail_fromUser);
        TextView content = (TextView) findViewById(R.id.message_detail_content);
        TextView url = (TextView) findViewById(R.id.message_detail_url);
        // Judging by the listeners below, message_detail_button rejects (2) and
        // message_detail_button2 accepts (1).
        rejectButton = (Button) findViewById(R.id.message_detail_button);
        acceptButton = (Button) findViewById(R.id.message_detail_button2);
        remind = (TextView) findViewById(R.id.message_detail_remind);

        final String urlString = intent.getStringExtra("url");

        // The null check comes first because the extra may be absent. Since contains is used, both
        // "http" and "https" addresses match.
        if(urlString != null && urlString.contains("http")) {
            url.setVisibility(View.VISIBLE);
        }

        title.setText(intent.getStringExtra("title"));
        fromUser.setText("(来自:"+intent.getStringExtra("fromUserName")+")");
        content.setText(intent.getStringExtra("content"));
        // The sender's id from the fromUser extra. It is used for the relation calls and as the
        // suffix of the notice topic.
        final String muuid = intent.getStringExtra("fromUser");

        // 上报消息状态
        final String uuid = intent.getStringExtra("uuid");
        final String toUser = intent.getStringExtra("toUser");
        // Defaults to 1 when the extra is missing. The value is sent to the server as received.
        final int state = intent.getIntExtra("state", 1);
        updateState(uuid, toUser, state);

        // 显示好友申请申请状态
        int type = intent.getIntExtra("type", 0);
        // Only type 3 triggers the fetch. Other types leave the buttons and remind text as the
        // layout sets them.
        if(type == 3) {
            infoReview(muuid);
        }

        url.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(urlString);
                intent.setData(content_url);
                startActivity(intent);
            }
         });

        // Both buttons send the same sender id and own display name. Only the decision value
        // differs: 2 here and 1 for accept.
        rejectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // 点击响应：拒绝
                updateReview(muuid, 2, UserInfo.getMyName(getApplicationContext()));
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // 点击响应：通过
                updateReview(muuid, 1,UserInfo.getMyName(getApplicationContext()));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // 更新消息状态
    private void updateState(final String uuid, final String toUser, final int state) {
        // Runs on its own thread and nothing on screen depends on its outcome. The response is
        // only logged, and exceptions are only printed.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    JSONObject reqJson = new JSONObject();
                    reqJson.put("uuid", uuid);
                    reqJson.put("toUser", toUser);
                    reqJson.put("state", state);
                    String req = reqJson.toJSONString();
                    String resp = OkHttpHelper.postCookieActivity("/message/state", req);
                    Log.i("runcare", resp);
                    if(JSON.parseObject(resp).containsKey("code")) {
                        JSON.parseObject(resp).getString("code").equals("200");
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    // 好友申请审核通过或者拒绝
    private void updateReview(final String muuid, final int review, final String name) {
        // Nothing on screen changes unless the code is 200. In that case the notice is published
        // and MSG_SUCCESS finishes the activity, and no message is sent on failure.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    JSONObject reqJson = new JSONObject();
                    reqJson.put("muuid", muuid);
                    reqJson.put("review", review);
                    String req = reqJson.toJSONString();
                    String resp = OkHttpHelper.postCookieActivity("/relation/review", req);

                    if(JSON.parseObject(resp).containsKey("code")) {
                        if(JSON.parseObject(resp).getString("code").equals("200")) {
                            // 通知对方好友申请结果
                            String msgContent = "";
                            // The buttons pass only 1 or 2, so one of the two texts is always
                            // chosen, with name being the own display name.
                            if(review == 1) {
                                msgContent = "您的好友："+name+" 已通过了您的好友申请！您可以在好友列表中查看该好友。";
                            } else if(review == 2) {
                                msgContent = "您的好友："+name+" 已拒绝了您的好友申请！您可以联系好友后再次申请。";
                            }
                            // 用JSONObject构建消息，避免名字中的特殊字符破坏JSON结构
                            JSONObject msgJson = new JSONObject();
                            msgJson.put("title", "好友申请结果");
                            msgJson.put("content", msgContent);
                            msgJson.put("type", String.valueOf(4));
                            msgJson.put("device", "all");
                            msgJson.put("timeInterval", String.valueOf(1));

                            //发布订阅消息
                            MapService.myMqttPublish.publishMsg("message/"+muuid, msgJson.toJSONString());

                            // Sent only after the publish call returns, so the screen closes after
                            // the notice has gone out.
                            if (mHandler != null) {
                                mHandler.obtainMessage(MSG_SUCCESS, null).sendToTarget();
                            }
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 获取好友审核结果 0：待审核 1：通过 2：拒绝
    private void infoReview(final String muuid) {
        // Only the first element of "data" is read. An empty array sends no message, so the screen
        // stays unchanged.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    JSONObject reqJson = new JSONObject();
                    reqJson.put("muuid", muuid);
                    String req = reqJson.toJSONString();
                    String resp = OkHttpHelper.postCookieActivity("/relation/infoReview", req);

                    if(JSON.parseObject(resp).containsKey("code")) {
                        if(JSON.parseObject(resp).getString("code").equals("200")) {
                            JSONArray jsonArray = JSON.parseObject(resp).getJSONArray("data");
                            if(jsonArray.size() > 0) {
                                JSONObject job = jsonArray.getJSONObject(0);
                                // getIntValue yields 0 when "review" is missing, which leads the
                                // handler to show the buttons.
                                reviewResult = job.getIntValue("review");

                                if (mHandler != null) {
                                    mHandler.obtainMessage(MSG_REVIEW, reviewResult).sendToTarget();
                                }
                            }
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
