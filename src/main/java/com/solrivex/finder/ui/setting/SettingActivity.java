package com.solrivex.finder.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solrivex.finder.R;

/**
 * Settings menu whose one wired row opens BatteryActivity; the action bar's up arrow closes it.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("更多设置");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The only row given a click handler; other rows in the layout do nothing here.
        LinearLayout batteryLayout = findViewById(R.id.setting_battery_layout);
        batteryLayout.setOnClickListener(v -> startActivity(new Intent(this, BatteryActivity.class)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing before calling super closes the screen on the up arrow.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
