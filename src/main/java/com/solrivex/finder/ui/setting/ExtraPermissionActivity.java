/*
 * Shows whether location, notifications, camera and storage are allowed, as green "on" or red
 * "off" labels. A button opens the system details page for this app. The labels are recomputed in
 * onResume, so a change made in system settings shows up on return without any result callback.
 */
package com.solrivex.finder.ui.setting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.solrivex.finder.R;

/**
 * 显示在线状态上报的权限（定位、通知、相机、存储），并可打开本应用的系统设置页。
 */
public class ExtraPermissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_permission);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("权限设置");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Button openSetting = findViewById(R.id.permission_open_setting);
        openSetting.setOnClickListener(v -> {
            // The "package" URI scheme with this app's package name targets its own details page.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts as on only if both coarse and fine location are granted; one alone shows off.
        showState(R.id.permission_location_state, granted(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION));
        // Notifications come from the notification manager's enabled flag, not from a runtime
        // permission check.
        showState(R.id.permission_notice_state, NotificationManagerCompat.from(this).areNotificationsEnabled());
        showState(R.id.permission_camera_state, granted(Manifest.permission.CAMERA));
        showState(R.id.permission_storage_state, granted(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    /**
     * All-or-nothing check: returns false at the first permission not granted, true for an empty
     * list.
     */
    private boolean granted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * The id must name a TextView in this layout; the label text and color follow the flag.
     */
    private void showState(int id, boolean open) {
        TextView state = findViewById(id);
        state.setText(open ? "已开启" : "未开启");
        state.setTextColor(open ? Color.parseColor("#2E7D32") : Color.parseColor("#C62828"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
