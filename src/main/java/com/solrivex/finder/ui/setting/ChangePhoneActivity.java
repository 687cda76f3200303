/*
 * Changes the account's phone number in two steps: first request an SMS code for the typed number,
 * then send the number together with that code. The code request runs on a background thread and
 * reports back through mHandler. On success mHandler starts a 120-second countdown on the code
 * button; on failure it shows the server's message. The click handler only starts a request while
 * the button shows its idle label, so the countdown text also blocks repeat requests. After a
 * successful change, the new number is stored under "telephone" in the "finder" preferences. If
 * UserInfo.getMyPhone was non-null, the location service is also stopped and the login screen
 * opens.
 */
package com.solrivex.finder.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.utils.AESEncrypt;
import com.solrivex.finder.utils.EquipmentUtil;
import com.solrivex.finder.utils.MyPackageInfo;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;

public class ChangePhoneActivity extends AppCompatActivity {
    private static final int MSG_SUCCESS = 0;//获取短信验证码成功
    private static final int MSG_FAILURE = 1;//获取短信验证码失败

    /**
     * Worker threads write the server's message here before posting MSG_FAILURE, and the handler
     * displays this field rather than msg.obj.
     */
    private String message;
    private TextView change_phone_message;
    private EditText change_phone_value;
    private EditText change_phone_sms;
    private Button change_phone_button;
    /**
     * Kept in a field so onDestroy can cancel a running countdown. It is replaced on each
     * successful code request.
     */
    private CountDownTimer mCountDownTimer;

    private Handler mHandler = new Handler(){
        //重写消息处理方法
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case MSG_SUCCESS:
                    // The timer is built on the handler's thread, so its onTick and onFinish
                    // callbacks run there too and can change the button.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //开启验证计时器
                            //需要计时的时间
                            mCountDownTimer = new CountDownTimer(120 * 1000, 1000) {
                                //当计时结束时调用
                                public void onFinish() {
                                    // This must be exactly the idle label, because the code
                                    // button's click handler compares its text with this string
                                    // before it starts a new request.
                                    change_phone_button.setText("获取验证码");
                                    //重新判断状态
                                    change_phone_button.setEnabled(true);
                                }
                                //每间隔一秒调用一次
                                public void onTick(long millisUntilFinished) {
                                    //设置每次倒计时的时间(millisUntilFinished单位为ms)
                                    change_phone_button.setText("还剩" + (millisUntilFinished / 1000) + "秒");
                                }
                            };
                            mCountDownTimer.start();
                        }
                    });
                    break;
                case MSG_FAILURE:
                    change_phone_message.setText(message);
                    change_phone_message.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);

        ActionBar ab = getSupportActionBar(); ab.setTitle("返回");
        ab.setHomeButtonEnabled(true); //设置返回键可用
        ab.setDisplayHomeAsUpEnabled(true);
        // Points the shared helper at the app's context, not this activity, before any request is
        // made from this screen.
        OkHttpHelper.mContext = getApplicationContext();

        change_phone_value=(EditText) findViewById(R.id.change_phone_value);
        change_phone_sms=(EditText) findViewById(R.id.change_phone_sms);
        change_phone_message=(TextView) findViewById(R.id.change_phone_message);
        change_phone_button=(Button) findViewById(R.id.change_phone_button);
        Button save = (Button)findViewById(R.id.change_phone_save);

        //获取验证码
        change_phone_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed length is checked, so any 11-character input passes. A failed
                // check leaves the error visible until a later valid click hides it.
                if (change_phone_value.getText().toString().trim().length() != 11) {
                    change_phone_message.setText("手机号码不正确");
                    change_phone_message.setVisibility(View.VISIBLE);
                    return;
                } else{
                    change_phone_message.setVisibility(View.GONE);
                }
                final String btnContent = change_phone_button.getText().toString();

                // While the countdown runs, the label holds the remaining seconds, so clicks do
                // nothing until onFinish restores the idle text.
                if(btnContent.equals("获取验证码")) {
                    new Thread(runnable).start();
                }

            }
        });
        //确定修改手机号码
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(change_phone_value.getText().toString().trim().length()!=11){
                    change_phone_message.setText("手机号码不正确");
                    change_phone_message.setVisibility(View.VISIBLE);
                    return;
                }
                // After trimming, the code must be 1 to 4 characters long. For example, "1234"
                // passes and "12345" is rejected.
                if( change_phone_sms.getText().toString().trim().length()==0 || change_phone_sms.getText().toString().trim().length()>4) {
                    change_phone_message.setText("验证码不正确");
                    change_phone_message.setVisibility(View.VISIBLE);
                    return;
                }
                changePhone();
            }
        });
    }
    //发送短信的线程
    final Runnable runnable = new Runnable(){
        public void run(){
            // The number is read untrimmed, so it is sent exactly as typed, even though validation
            // measured its trimmed length.
            String telephone = change_phone_value.getText().toString();

            String appVersion = MyPackageInfo.versionName(getApplicationContext());
            String brand = EquipmentUtil.getDeviceBrand();
            String model = EquipmentUtil.getSystemModel();
            String sysVersion = EquipmentUtil.getSystemVersion();
            try{
                // Fields are joined with | in a fixed order: sms, number, app version, brand,
                // model, system version. The result is encrypted and sent as "encrypt", next to
                // the same values sent in the clear.
                String encryptStr = "sms"+ "|" + telephone + "|" + appVersion + "|" + brand + "|" + model + "|" + sysVersion;
                encryptStr = AESEncrypt.encrypt(encryptStr);
                // The body repeats the values from the encrypted string in the clear and adds
                // appName, a fixed device of "Android" and a count of 1.
                String data = "{\"telephone\":\""+telephone+"\",\"appName\":\""+MyConfig.appName+"\",\"device\":\"Android\",\"appVersion\":\""+ appVersion+"\",\"brand\":\""+ brand+"\",\"model\":\""+model+"\",\"sysVersion\":\""+sysVersion+"\",\"count\":1,\"encrypt\":\""+encryptStr+"\"}";
                String response = OkHttpHelper.postCookieActivity("/sms/smschangetelephone",data);
                // Only a body with a "code" key is acted on. Any other body, or an exception
                // caught below, ends the thread with no message, so the screen shows nothing.
                if(JSON.parseObject(response).containsKey("code")){
                    if(JSON.parseObject(response).getString("code").equals("200")){
                        // The "1" payload is never read; the MSG_SUCCESS value alone starts the
                        // countdown.
                        mHandler.obtainMessage(MSG_SUCCESS,"1").sendToTarget();
                    }else{
                        message = JSON.parseObject(response).getString("message");
                        mHandler.obtainMessage(MSG_FAILURE, message).sendToTarget();
                    }
                }
            }catch(IOException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };
    //修改手机号
    private void changePhone(){
        // postCookieActivity returns the response as a String, so the call runs on its own thread
        // to keep network work off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String data="{\"telephone\":\""+change_phone_value.getText()+"\",\"smscode\":\""+change_phone_sms.getText()+"\"}";
                    String response = OkHttpHelper.postCookieActivity("/users/telephone",data);
                    if(JSON.parseObject(response).containsKey("code")){
                        if(JSON.parseObject(response).getString("code").equals("200")){
                            // Both branches store the new number under "telephone" and differ only
                            // in what follows. When getMyPhone returns null, the screen simply
                            // closes. Otherwise the location service is stopped, the login flag is
                            // set to false and LoginActivity opens, so the user has to sign in
                            // again.
                            if(UserInfo.getMyPhone(getApplicationContext())==null){
                                SharedPreferences pref=getSharedPreferences("finder", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor=pref.edit();
                                editor.putString("telephone",change_phone_value.getText().toString());
                                // commit writes before it returns, so the new number is saved
                                // before finish runs on this worker thread.
                                editor.commit();
                                finish();
                            } else{
                                SharedPreferences pref = getSharedPreferences("finder", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("telephone", change_phone_value.getText().toString());
                                editor.commit();

                                Intent stopIntent = new Intent(getApplicationContext(), MapService.class);
                                stopService(stopIntent);

                                UserInfo.setMyLoginPass(getApplicationContext(),false);
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }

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

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks, so none of them changes the button after the screen is
        // destroyed.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        super.onDestroy();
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
