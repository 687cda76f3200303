/*
 * Lets a user reset their password by phone number, SMS code and a new password typed twice. Each
 * edit to the four fields is sent to LoginViewModel, and the activity observes the resulting
 * LoginFormState to enable the submit button and the SMS button and to show field errors. Tapping
 * the SMS button runs a network request on a background thread; a "200" reply goes through
 * mHandler to the main thread, which starts a 120-second countdown on that button. Submitting
 * posts the phone, the hashed password and the code on another thread, then finishes the activity
 * on success.
 */
package com.solrivex.finder.ui.password;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.solrivex.finder.R;
import com.solrivex.finder.config.MyConfig;
import com.solrivex.finder.service.MapService;
import com.solrivex.finder.utils.AESEncrypt;
import com.solrivex.finder.utils.EquipmentUtil;
import com.solrivex.finder.utils.Hash;
import com.solrivex.finder.utils.MyPackageInfo;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

import java.io.IOException;

public class ChangePasswordActivity extends AppCompatActivity {

    private LoginViewModel loginViewModel;
    private EditText userphoneEditText;
    private Button sms_button;

    /**
     * Main-thread handler that turns a successful SMS request into the button countdown; onDestroy
     * clears it and sets it to null.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SUCCESS:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 120000 ms total with a 1000 ms tick, so the label counts down in
                            // whole seconds; for example, 45500 ms left shows 45 seconds.
                            new CountDownTimer(120000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    sms_button.setText("还剩" + millisUntilFinished / 1000 + "秒");
                                }

                                @Override
                                public void onFinish() {
                                    // The restored label must match the text the SMS click
                                    // listener compares against, or later taps would never start a
                                    // new request.
                                    sms_button.setText("获取验证码");
                                    sms_button.setEnabled(true);
                                }
                            }.start();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    //获取验证码线程
    final Runnable runnable = new Runnable() {
        // Runs on a plain Thread started by the SMS button, so any UI change from here must go
        // through mHandler or runOnUiThread.
        public void run() {

            //请求短信验证码

            String userPhone = userphoneEditText.getText().toString();
            String appVersion = MyPackageInfo.versionName(getApplicationContext());
            String brand = EquipmentUtil.getDeviceBrand();
            String model = EquipmentUtil.getSystemModel();
            String sysVersion = EquipmentUtil.getSystemVersion();

            String encrypt = null;
            try {
                // The plaintext joins the prefix "sms" and the phone, app and device fields with
                // "|" in a fixed order before AESEncrypt.encrypt.
                encrypt = AESEncrypt.encrypt("sms|" + userPhone + "|" + appVersion + "|" + brand + "|" + model + "|" + sysVersion);

                String url = "/sms/smschangepassword";
                // Only the telephone goes through JSON.toJSONString, which adds quotes and
                // escaping; the other values are inserted raw between literal quotes, and count is
                // always 1.
                String data = "{\"telephone\":" + JSON.toJSONString(userPhone) + "," +
                        "\"appName\":\"" + MyConfig.appName + "\"," +
                        "\"device\":\"" + "Android" + "\"," +
                        "\"appVersion\":\"" + appVersion + "\"," +
                        "\"brand\":\"" + brand + "\"," +
                        "\"model\":\"" + model + "\"," +
                        "\"sysVersion\":\"" + sysVersion + "\"," +
                        "\"count\":1," +
                        "\"encrypt\":\"" + encrypt + "\"}";
                String result = OkHttpHelper.post(url, data);
                // A reply without a "code" key ends the request silently, with no toast and no
                // countdown.
                if (JSON.parseObject(result).containsKey("code")) {
                    if (JSON.parseObject(result).getString("code").equals("200")) {
                        // Sends MSG_SUCCESS to mHandler so that the CountDownTimer is created and
                        // updates the button on the main thread.
                        mHandler.obtainMessage(MSG_SUCCESS, "1").sendToTarget();
                    } else {
                        // Any code other than "200" shows the server's "message" field, and the
                        // toast is posted to the UI thread because this runs in the background.
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), JSON.parseObject(result).getString("message"), Toast.LENGTH_SHORT).show());
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Message "what" value that mHandler's switch responds to; other values fall through to the
     * empty default branch.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        //设置标题栏的标题文字
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("修改密码");

        //设置ActionBar的左上角返回图标
        actionBar.setHomeButtonEnabled(true);//设置返回键可用
        actionBar.setDisplayHomeAsUpEnabled(true);//创建返回键


        // The factory is needed because LoginViewModel's constructor takes a repository.
        loginViewModel = ViewModelProviders.of(this, new LoginViewModelFactory())
                .get(LoginViewModel.class);

        userphoneEditText = findViewById(R.id.change_regist_phone);
        final EditText password01EditText = findViewById(R.id.change_regist_password01);
        final EditText password02EditText = findViewById(R.id.change_regist_password02);
        final Button loginButton = findViewById(R.id.change_regist_login);
        final EditText user_sms = findViewById(R.id.change_user_sms);
        sms_button = findViewById(R.id.change_sms_button);

        Intent intent = getIntent();
        // Pre-fills the phone from the launching intent's "phone" extra, which also fires the text
        // watcher and an initial validation.
        userphoneEditText.setText(intent.getStringExtra("phone"));

        loginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(@Nullable LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                // The submit button is enabled only when every check in loginDataChanged passes.
                loginButton.setEnabled(loginFormState.isDataValid());
                if (loginFormState.getUserPhoneError() != null) {
                    userphoneEditText.setError(getString(loginFormState.getUserPhoneError()));
                    // The SMS button follows the phone check alone, so a code can be requested
                    // before the passwords are filled in.
                    sms_button.setEnabled(false);
                } else {
                    sms_button.setEnabled(true);
                }
                if (loginFormState.getPassword01Error() != null) {
                    password01EditText.setError(getString(loginFormState.getPassword01Error()));
                }
                if (loginFormState.getPassword02Error() != null) {
                    password02EditText.setError(getString(loginFormState.getPassword02Error()));
                }
                loginFormState.getUser_smsError();
            }
        });

        loginViewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(@Nullable LoginResult loginResult) {
                if (loginResult == null) {
                    return;
                }
                loginResult.getError();
                loginResult.getSuccess();
            }
        });

        // One watcher shared by all four fields revalidates the whole form after any single edit.
        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                loginViewModel.loginDataChanged(userphoneEditText.getText().toString(),
                        password01EditText.getText().toString(), password02EditText.getText().toString(),user_sms.getText().toString());
            }
        };
        userphoneEditText.addTextChangedListener(afterTextChangedListener);
        password01EditText.addTextChangedListener(afterTextChangedListener);
        password02EditText.addTextChangedListener(afterTextChangedListener);
        user_sms.addTextChangedListener(afterTextChangedListener);



        // password02 is sent because the button is enabled only when it equals password01.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //...............修改密码.................
                resetPassword(userphoneEditText.getText().toString(), password02EditText.getText().toString(),user_sms.getText().toString());
            }
        });



        sms_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the countdown runs, the label holds the remaining seconds, so taps are
                // ignored even if the form observer has re-enabled the button.
                if (sms_button.getText().toString().equals("获取验证码")) {
                    new Thread(runnable).start();
                }
            }
        });


    }

    /**
     * Performs the reset request on a new background thread and acts on the JSON "code" of the
     * reply.
     */
    private void resetPassword(String userphone,String newPassword,String smsCode) {

        new Thread(new Runnable() {
            public void run() {

                String url = "/users/changePasswordByPhone";
                // The new password passes through Hash.md5 before it is placed in the body; the
                // phone and SMS code are quoted and escaped by fastjson.
                String data = "{\"telephone\":" + JSON.toJSONString(userphone) + "," +
                        "\"password\":\"" + Hash.md5(newPassword) + "\"," +
                        "\"smscode\":" + JSON.toJSONString(smsCode) + "}";

                try {
                    String result = OkHttpHelper.post(url, data);
                    if (JSON.parseObject(result).containsKey("code")) {
                        if (JSON.parseObject(result).getString("code").equals("200")) {

                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), userphone + "密码修改成功", Toast.LENGTH_SHORT).show());
                            String cookie = UserInfo.getCookie(getApplicationContext());
                            // A stored cookie means a session exists, so MapService is stopped and
                            // the saved login flag is cleared before closing.
                            if (cookie != null) {
                                //停止MapService
                                Intent stopIntent = new Intent(getApplicationContext(), MapService.class);
                                getApplicationContext().stopService(stopIntent);

                                UserInfo.setMyLoginPass(getApplicationContext(), false);

                                finish();//销毁此activity
                            } else {
                                finish();//销毁此activity
                            }
                        } else {
                            // A failed reset shows the server's "message" field and leaves the
                            // screen open for another attempt.
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), JSON.parseObject(result).getString("message"), Toast.LENGTH_SHORT).show());
                        }

                    }
                } catch (IOException | JSONException | NullPointerException e) {
                    // Network, parse and null failures are only printed, so the user sees no
                    // feedback in those cases.
                    e.printStackTrace();
                }
            }
        }).start();


    }



    /**
     * 响应标题栏的点击事件，点击返回图标则销毁current activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The ActionBar back arrow reports android.R.id.home; the superclass still receives every
        // item afterwards.
        if (id == android.R.id.home) {//对应ActionBar返回键的id值为android.R.id.home
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Removing pending callbacks and messages stops a queued MSG_SUCCESS from starting a
            // countdown after the activity is destroyed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        super.onDestroy();
    }

}
