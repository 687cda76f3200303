/*
 * Main screen hosting a navigation graph with a bottom bar; the three destinations are top-level,
 * so none of them shows an up arrow. While the activity exists, an OnLineBroadcastReceiver stays
 * registered for the minute clock tick on the application context, and onDestroy unregisters it.
 */
package com.solrivex.finder.ui.map;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solrivex.finder.R;
import com.solrivex.finder.service.OnLineBroadcastReceiver;

/**
 * 主界面：底部导航切换 地图 / 团队 / 我的。
 */
public class MapActivity extends AppCompatActivity {
    private OnLineBroadcastReceiver onLineBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_team, R.id.navigation_notifications).build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // 每分钟检查一次定位服务是否在运行
        onLineBroadcastReceiver = new OnLineBroadcastReceiver();
        // ACTION_TIME_TICK reaches only receivers registered in code, once per minute. Registering
        // on the application context means unregistering must use that same context.
        getApplicationContext().registerReceiver(onLineBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration context; without this the receiver would keep getting ticks
        // after the activity is gone.
        getApplicationContext().unregisterReceiver(onLineBroadcastReceiver);
        super.onDestroy();
    }
}
