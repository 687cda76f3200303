/*
 * Lists the user's name, email and phone and routes each row to an editing screen. Name and email
 * open the same editor, told which field by a label key and prefilled with the value currently
 * shown. Phone opens its own screen, and password gets the stored phone. All three values are
 * reloaded in onResume, so edits made elsewhere appear on return.
 */
package com.solrivex.finder.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solrivex.finder.R;
import com.solrivex.finder.ui.password.ChangePasswordActivity;
import com.solrivex.finder.utils.UserInfo;

/**
 * 个人信息：姓名、邮箱、手机号、密码，点击进入各自的修改页面。
 */
public class InfoActivity extends AppCompatActivity {
    private TextView infoName;
    private TextView infoEmail;
    private TextView infoPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("个人信息");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        infoName = findViewById(R.id.info_name);
        infoEmail = findViewById(R.id.info_email);
        infoPhone = findViewById(R.id.info_phone);
        LinearLayout nameLayout = findViewById(R.id.info_name_layout);
        LinearLayout emailLayout = findViewById(R.id.info_email_layout);
        LinearLayout phoneLayout = findViewById(R.id.info_phone_layout);
        LinearLayout passwordLayout = findViewById(R.id.info_password_layout);

        nameLayout.setOnClickListener(v -> {
            // The key is the display label, so the editor can tell name from email; value is the
            // text as shown, which is empty if nothing was stored.
            Intent intent = new Intent(this, EditInfoActivity.class);
            intent.putExtra("key", "姓名");
            intent.putExtra("value", infoName.getText().toString());
            startActivity(intent);
        });
        emailLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, EditInfoActivity.class);
            intent.putExtra("key", "邮箱");
            intent.putExtra("value", infoEmail.getText().toString());
            startActivity(intent);
        });
        // Takes no extras.
        phoneLayout.setOnClickListener(v -> startActivity(new Intent(this, ChangePhoneActivity.class)));
        passwordLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            // The stored phone is null until one has been saved.
            intent.putExtra("phone", UserInfo.getMyPhone(this));
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so values changed on sub-screens show when the user returns.
        infoName.setText(UserInfo.getMyName(this));
        // EditInfoActivity 把邮箱写在 "finder" 的 "email" 中
        infoEmail.setText(getSharedPreferences("finder", Context.MODE_PRIVATE).getString("email", ""));
        infoPhone.setText(UserInfo.getMyPhone(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
