/*
 * Edits a single profile, friend or team field, chosen by the "key" extra that the caller passes.
 * The "value" extra is shown as a hint, and "uuid" identifies the friend or team for the requests
 * that need it. The save button checks the text against a length rule for that key, plus a format
 * check for email, and then starts one of five background requests. Each request posts a JSON
 * body, and on code "200" it updates local state and closes the screen. On any other code it hands
 * the server's message to mHandler, which shows it under the field. If the key matches none of the
 * five labels, save does nothing.
 */
package com.solrivex.finder.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.ui.home.MyLatLng;
import com.solrivex.finder.utils.OkHttpHelper;

import java.io.IOException;
import java.util.regex.Pattern;

public class EditInfoActivity extends AppCompatActivity {
    private static final int MSG_SUCCESS = 0;//成功
    private static final int MSG_FAILURE = 1;//失败

    /**
     * Each worker thread sets this field before posting MSG_FAILURE, and the handler displays it
     * instead of msg.obj.
     */
    private String message;

    /**
     * key picks both the validation rule and the endpoint, so it must equal one of the labels
     * compared in the save handler.
     */
    private String key;
    private String value;
    /**
     * Only the friend remark, team remark and team name requests send uuid; the name and email
     * requests do not use it.
     */
    private String uuid;
    private TextView edit_info_value;
    private TextView edit_error_message;

    private Handler mHandler = new Handler(){
        //重写消息处理方法
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case MSG_SUCCESS:
                    // Success never passes through the handler, because each worker calls finish
                    // directly.
                    break;
                case MSG_FAILURE:
                    edit_error_message.setText(message);
                    edit_error_message.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);

        ActionBar ab = getSupportActionBar();
        ab.setTitle("返回");
        ab.setHomeButtonEnabled(true); //设置返回键可用
        ab.setDisplayHomeAsUpEnabled(true);
        // This screen hands the shared helper the activity itself as its context, not the
        // application context.
        OkHttpHelper.mContext = this;

        TextView edit_title = (TextView) findViewById(R.id.edit_info_key);
        edit_info_value = (TextView) findViewById(R.id.edit_info_value);
        edit_error_message=(TextView) findViewById(R.id.edit_error_message);

        Button save = (Button) findViewById(R.id.edit_info_save);

        Intent myIntent = getIntent();//获取已有的intent对象
        key = myIntent.getStringExtra("key");
        value = myIntent.getStringExtra("value");
        uuid = myIntent.getStringExtra("uuid");

        edit_title.setText("修改" + key);
        // The current value appears only as a hint, so the field starts empty, and saving without
        // typing fails the empty check.
        edit_info_value.setHint(value);

        //保存
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The caller must pass a "key" extra, because getStringExtra returns null when it
                // is missing and equals would then throw.
                if(key.equals("姓名")){
                    if(edit_info_value.getText().toString().trim().length()==0){
                        edit_error_message.setText("姓名不能为空");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    // The limit counts trimmed characters, not bytes. Six Chinese characters pass
                    // and seven do not, and the same limit applies to letters.
                    if(edit_info_value.getText().toString().trim().length()>6){
                        edit_error_message.setText("姓名不能超过6个汉字");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    changeMyName();
                } else if (key.equals("邮箱")) {
                    if(edit_info_value.getText().toString().trim().length()==0){
                        edit_error_message.setText("邮箱不能为空");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Length is checked before format, so a 65-character address gets the length
                    // message even if it is well formed.
                    if(edit_info_value.getText().toString().trim().length()>64){
                        edit_error_message.setText("邮箱不能超过64个字符");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (!isValidEmail(edit_info_value.getText().toString())){
                        edit_error_message.setText("邮箱格式不正确");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    changeEmail();
                } else if (key.equals("好友昵称")) {
                    if(edit_info_value.getText().toString().trim().length()==0){
                        edit_error_message.setText("昵称不能为空");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    if(edit_info_value.getText().toString().trim().length()>6){
                        edit_error_message.setText("昵称不能超过6个汉字");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    changeFriendName();
                } else if (key.equals("我在该团队的昵称")) {
                    if(edit_info_value.getText().toString().trim().length()==0){
                        edit_error_message.setText("昵称不能为空");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    if(edit_info_value.getText().toString().trim().length()>6){
                        edit_error_message.setText("昵称不能超过6个汉字");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    changeTeamRemark();
                } else if (key.equals("团队名称")) {
                    if(edit_info_value.getText().toString().trim().length()==0){
                        edit_error_message.setText("团队名称不能为空");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    if(edit_info_value.getText().toString().trim().length()>15){
                        edit_error_message.setText("昵称不能超过15个汉字");
                        edit_error_message.setVisibility(View.VISIBLE);
                        return;
                    }
                    changeTeamName();
                }
            }
        });
    }
    //修改我的姓名
    private void changeMyName() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The text goes into the JSON untrimmed; toJSONString escapes quotes and
                    // backslashes.
                    String data = "{\"name\":"+JSON.toJSONString(edit_info_value.getText().toString())+"}";
                    String response = OkHttpHelper.postCookieActivity("/users/name",data);
                    // Only a "code" of "200", compared as a string, counts as success. A body
                    // without "code" neither closes the screen nor shows a message.
                    if(JSON.parseObject(response).containsKey("code")){
                        if(JSON.parseObject(response).getString("code").equals("200")){
                            SharedPreferences pref=getSharedPreferences("finder", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor=pref.edit();
                            // The stored name is the untrimmed text, the same string that was sent
                            // to the server.
                            editor.putString("name",edit_info_value.getText().toString());
                            editor.commit();
                            // finish runs on the worker thread, and the screen closes without
                            // showing any success text.
                            finish();
                        }else{
                            message = JSON.parseObject(response).getString("message");
                            mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                        }
                    }
                }catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //修改邮箱
    private void changeEmail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String data = "{\"email\":"+JSON.toJSONString(edit_info_value.getText().toString())+"}";
                    String response = OkHttpHelper.postCookieActivity("/users/email",data);
                    if(JSON.parseObject(response).containsKey("code")){
                        if(JSON.parseObject(response).getString("code").equals("200")){
                            SharedPreferences pref = getSharedPreferences("finder", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // The new email is saved under "email" in the same "finder"
                            // preferences used for "name".
                            editor.putString("email",edit_info_value.getText().toString());
                            editor.commit();
                            finish();
                        }else{
                            message = JSON.parseObject(response).getString("message");
                            mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                        }
                    }
                }catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //修改好友昵称
    private void changeFriendName() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // uuid is placed inside quotes exactly as given, while the remark goes through
                    // toJSONString, which escapes quotes and backslashes.
                    String data = "{\"fuuid\":\""+uuid+"\",\"remark\":"+JSON.toJSONString(edit_info_value.getText().toString())+"}";
                    String response = OkHttpHelper.postCookieActivity("/relation/remark",data);
                    if(JSON.parseObject(response).containsKey("code")){
                        if(JSON.parseObject(response).getString("code").equals("200")){
                            // The new remark is kept in the static MyLatLng.friendName rather than
                            // in preferences, so it lasts only for the life of the process.
                            MyLatLng.friendName=edit_info_value.getText().toString();
                            finish();
                        }else{
                            message = JSON.parseObject(response).getString("message");
                            mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                        }
                    }
                }catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //修改团队昵称
    private void changeTeamRemark() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String data = "{\"tuuid\":\""+uuid+"\",\"remark\":"+JSON.toJSONString(edit_info_value.getText().toString())+"}";
                    String response = OkHttpHelper.postCookieActivity("/member/remark",data);
                    if(JSON.parseObject(response).containsKey("code")){
                        if(JSON.parseObject(response).getString("code").equals("200")){
                            // A successful team remark change updates no local state before the
                            // screen closes.
                            finish();
                        }else{
                            message = JSON.parseObject(response).getString("message");
                            mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                        }
                    }
                }catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //修改团队名称
    private void changeTeamName() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Same pattern as the team remark request: uuid is sent as "tuuid", and the
                    // new text is sent under "name".
                    String data = "{\"tuuid\":\""+uuid+"\",\"name\":"+JSON.toJSONString(edit_info_value.getText().toString())+"}";
                    String response = OkHttpHelper.postCookieActivity("/team/name",data);
                    if(JSON.parseObject(response).containsKey("code")){
                        if(JSON.parseObject(response).getString("code").equals("200")){
                            //保存新的团队名称
                            MyLatLng.teamName=edit_info_value.getText().toString();
                            finish();
                        }else{
                            message = JSON.parseObject(response).getString("message");
                            mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                        }
                    }
                }catch (IOException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private boolean isValidEmail(String email) {
        if (email != null && !email.isEmpty()) {
            String emailRegex = "^(\\w([-.][A-Za-z0-9])*){3,}@\\w+([-.][A-Za-z0-9]+)*\\.\\w+([-.][A-Za-z0-9]+)*$";
            return Pattern.matches(emailRegex, email);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
