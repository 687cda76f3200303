/*
 * Shows the user's message list and opens a detail screen for a tapped entry. Each onStart and
 * each pull-to-refresh starts a new thread running runnable, which posts to /message/all, builds
 * MessageEntity objects from the "data" array and hands them to mHandler. On the main thread the
 * handler refills the shared messageList and calls showList. On the first load showList builds the
 * list view wiring and adapter, and on later loads it only notifies the adapter. Item clicks copy
 * the entry's fields into Intent extras for MessageDetail.
 */
package com.solrivex.finder.ui.message;

import android.content.Intent;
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
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.ui.dashboard.RefreshListView;
import com.solrivex.finder.utils.DateUtils;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;
import java.util.ArrayList;

public class MessageActivity extends AppCompatActivity implements RefreshListView.IRefreshListener, AdapterView.OnItemClickListener  {

    /**
     * Codes sent from the loader thread to mHandler: MSG_SUCCESS carries the new list in obj,
     * MSG_FAILURE carries nothing.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;
    private ArrayList<MessageEntity> messageList;
    /**
     * Stays null until the first successful load reaches showList.
     */
    private RefreshListView listview;
    private MessageAdapter adapter;

    // 创建一个handler
    private Handler mHandler = new Handler() {
        // The handler is built with the no-argument constructor while the activity is created, so
        // it is tied to the main thread's looper and this method runs there even though the
        // messages come from the worker thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS: {
                    final ArrayList<MessageEntity> list = (ArrayList<MessageEntity>) msg.obj;
                    // The list is applied in a further posted Runnable, which runs on a later pass
                    // of the same main-thread queue rather than inside handleMessage itself.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The shown list changes only here, on the main thread.
                            messageList.clear();
                            messageList.addAll(list);
                            // showList must run first: on the first load it assigns listview, so
                            // calling refreshComplete before it would have no list view to act on.
                            showList(messageList);
                            listview.refreshComplete();
                        }
                    });
                    break;
                }
                case MSG_FAILURE: {
                    // A non-200 "code" or a failed request reaches here; it also ends a
                    // pull-to-refresh.
                    if(getApplicationContext() != null) {
                        Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                    // Because listview is only assigned by a successful load, a failure before the
                    // first success has no list view to update.
                    if(listview != null) {
                        listview.refreshComplete();
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("消息中心");
        actionBar.setHomeButtonEnabled(true);//设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);//设置返回键可被点击

        // This one instance is kept for the activity's lifetime. The handler clears and refills it
        // in place with each loaded list, and the adapter holds this same reference.
        messageList = new ArrayList<>();

        // 设置网络请求使用的上下文
        OkHttpHelper.mContext = this;
    }

    /**
     * Loading here rather than in onCreate means every return to this screen, including coming
     * back from MessageDetail, fetches the list again.
     */
    @Override
    protected void onStart() {
        super.onStart();

         // 网络操作放到子线程中
        new Thread(runnable).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parameter shadows the field; the only caller passes the messageList field itself. The
     * adapter being null marks the first call, which looks up the list view, registers this
     * activity as click and refresh listener and creates the adapter. Later calls hand the same
     * list to onDataChange, which triggers a redraw.
     */
    private void showList(ArrayList<MessageEntity> messageList) {
         if (adapter == null) {
            listview = (RefreshListView) findViewById(R.id.messageactivity_listview);
            listview.setOnItemClickListener(this);
            listview.setIRefreshListener(this);
            adapter = new MessageAdapter(MessageActivity.this, messageList);
            listview.setAdapter(adapter);
        } else {
            adapter.onDataChange(messageList);
        }
    }

    @Override
    public void onRefresh() {
        // Reruns the same loader; its success or failure calls refreshComplete to end the refresh.
        new Thread(runnable).start();
    }

    // 列表项点击事件，打开消息详情
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Resolved through the list view rather than messageList, so the list view's own position
        // mapping applies.
        MessageEntity message = (MessageEntity) listview.getItemAtPosition(position);

        // These extra keys must match the ones MessageDetail reads. createTime and the image are
        // not passed on.
        Intent intent = new Intent(getApplicationContext(), MessageDetail.class);
        intent.putExtra("uuid", message.getUuid());
        intent.putExtra("title", message.getTitle());
        intent.putExtra("fromUser", message.getFromUser());
        intent.putExtra("fromUserName", message.getFromUserName());
        intent.putExtra("toUser", message.getToUser());
        intent.putExtra("content", message.getContent());
        intent.putExtra("state", message.getState());
        intent.putExtra("type", message.getType());
        intent.putExtra("url", message.getUrl());
        startActivity(intent);
    }

    /**
     * Shared by onStart and onRefresh. Each call runs it on a fresh thread, and it reports back
     * only through mHandler messages.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject obj;

                //查询消息中心
                String req="{\"device\":\"android\"}";
                // This is a blocking network call, which is why it runs off the main thread. An
                // IOException here ends in MSG_FAILURE through the catch below.
                String resp = OkHttpHelper.postCookieActivity("/message/all", req);
                obj = JSON.parseObject(resp);
                // A response without a "code" key sends neither message.
                if (obj.containsKey("code")) {
                    if(JSON.parseObject(resp).getString("code").equals("200")) {
                        // The old entries are replaced only after a 200 code, so a failed reload
                        // keeps the previous list.
                        ArrayList<MessageEntity> list = new ArrayList<>();
                        JSONArray jsonArray = JSON.parseObject(resp).getJSONArray("data");
                        for(int i = 0; i < jsonArray.size(); i++) {
                            // Each array element is turned back into its string form and parsed
                            // again into a JSONObject.
                            JSONObject job = JSONObject.parseObject(jsonArray.getString(i));

                            int state = job.getInteger("state");
                            MessageEntity message = new MessageEntity();
                            message.setUuid(job.getString("uuid"));
                            message.setTitle(job.getString("title"));
                            message.setFromUser(job.getString("fromUser"));
                            message.setFromUserName(job.getString("fromUserName"));
                            // toUser is filled from the locally stored own uid, not from the
                            // response.
                            message.setToUser(UserInfo.getMyUid(getApplicationContext()));
                            message.setContent(job.getString("content"));
                            message.setState(job.getIntValue("state"));
                            message.setType(job.getIntValue("type"));
                            // The time is formatted by DateUtils.messageTime before it is stored,
                            // and the adapter shows it as it is.
                            message.setCreateTime(DateUtils.messageTime(job.getString("createTime")));
                            message.setUrl(job.getString("url"));

                            // The state picks the row icon: 1 gives read01, and any other value
                            // gives read.
                            if(state == 1) {
                                message.setImage(R.drawable.read01);
                            } else {
                                message.setImage(R.drawable.read);
                            }
                            list.add(message);
                        }
                        if (mHandler != null) {
                            // The handler puts this list into the messageList field.
                            mHandler.obtainMessage(MSG_SUCCESS, list).sendToTarget();
                        }
                    } else {
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_FAILURE).sendToTarget();
                        }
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
}
