package com.solrivex.finder.ui.permission;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 权限检查界面的基类；检查方法由子类自己实现
 */
public class CheckPermissionsActivity extends AppCompatActivity {
}
