/*
 * Login screen wired to LoginViewModel through two LiveData streams. Form state enables the button
 * and sets field errors; the login result shows a toast and, on success, opens MapActivity. Text
 * watchers on both fields revalidate on every edit, and the button sends the credentials to the
 * view model. A stored logged-in flag skips the screen entirely. The activity is also placed in
 * OkHttpHelper.mContext, which LoginDataSource later reads to save the user through UserInfo.
 */
package com.solrivex.finder.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.solrivex.finder.R;
import com.solrivex.finder.ui.map.MapActivity;
import com.solrivex.finder.ui.password.ChangePasswordActivity;
import com.solrivex.finder.utils.OkHttpHelper;
import com.solrivex.finder.utils.UserInfo;

/**
 * 登录界面
 */
public class LoginActivity extends AppCompatActivity {

    private LoginViewModel loginViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //已登录用户直接进入主界面
        if (UserInfo.getMyLoginPass(this)) {
            startMap();
            return;
        }
        setContentView(R.layout.activity_login);
        getSupportActionBar().setTitle("登录");
        // Must be set before any login request, because LoginDataSource reads this Context to
        // write UserInfo.
        OkHttpHelper.mContext = this;

        // ViewModelProviders returns the same LoginViewModel for this activity across
        // configuration changes, so a pending result survives rotation.
        loginViewModel = ViewModelProviders.of(this, new LoginViewModelFactory())
                .get(LoginViewModel.class);

        final EditText phoneEditText = findViewById(R.id.login_phone);
        final EditText passwordEditText = findViewById(R.id.login_password);
        final Button loginButton = findViewById(R.id.login_button);
        final TextView forgetText = findViewById(R.id.login_forget);

        loginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(@Nullable LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                // The button follows validity. LoginViewModel reports only the first failing
                // field, so at most one error is set per state.
                loginButton.setEnabled(loginFormState.isDataValid());
                if (loginFormState.getPhoneError() != null) {
                    phoneEditText.setError(getString(loginFormState.getPhoneError()));
                }
                if (loginFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(loginFormState.getPasswordError()));
                }
            }
        });

        loginViewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(@Nullable LoginResult loginResult) {
                if (loginResult == null) {
                    return;
                }
                // Re-enables the button that was disabled on click, whether the login failed or
                // succeeded.
                loginButton.setEnabled(true);
                if (loginResult.getError() != null) {
                    // On failure the text is the exception message, such as the server's message
                    // or the network message built in LoginDataSource.
                    Toast.makeText(getApplicationContext(), loginResult.getError(), Toast.LENGTH_SHORT).show();
                }
                if (loginResult.getSuccess() != null) {
                    Toast.makeText(getApplicationContext(), "欢迎，" + loginResult.getSuccess().getDisplayName(), Toast.LENGTH_SHORT).show();
                    // startMap finishes this activity, so pressing back from the map does not
                    // return here.
                    startMap();
                }
            }
        });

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
                // An edit to either field revalidates both, so the form state reflects the current
                // pair of values.
                loginViewModel.loginDataChanged(phoneEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        phoneEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //登录请求期间按钮不可用
                loginButton.setEnabled(false);
                // The request runs on a worker thread inside the view model; its reply arrives
                // through the LoginResult observer above.
                loginViewModel.login(phoneEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });

        //忘记密码
        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
                // Hands over the current phone text as typed, which may be empty or not yet valid.
                intent.putExtra("phone", phoneEditText.getText().toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Used both for a stored login and after a successful one; finishing removes the login screen
     * from the back stack.
     */
    private void startMap() {
        startActivity(new Intent(this, MapActivity.class));
        finish();
    }
}
