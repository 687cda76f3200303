/*
 * Shows a permission screen before login, with three tappable rows for location, storage and
 * notification access and a button that moves on to LoginActivity. onCreate goes straight to login
 * when all four runtime permissions in needPermissions and notification access are already
 * granted; if notification access is missing, it shows a dialog instead. Each row requests its own
 * permission through AnyPermission and, on success, swaps its icon for a check mark and changes
 * its label. onStart and onRequestPermissionsResult both re-read the grant state, mark rows and
 * restyle the button once every entry in needPermissions is granted. Both depend on views assigned
 * in onCreate.
 */
package com.solrivex.finder.ui.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrivex.finder.R;
import com.solrivex.finder.ui.login.LoginActivity;

import per.goweii.anypermission.AnyPermission;
import per.goweii.anypermission.RequestInterceptor;
import per.goweii.anypermission.RequestListener;

public class StartPermissionsActivity extends CheckPermissionsActivity {

    private Button button;
    private ImageView imageView01;
    private ImageView imageView02;
    private ImageView imageView03;
    private TextView textView01;
    private TextView textView02;
    private TextView textView03;
    /**
     * The four runtime permissions whose grant state drives the row marks and the button style;
     * notification access is checked separately and is not part of this array.
     */
    private String[] needPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not end onCreate, so the layout below is still inflated and the views looked up.
        // onStart() dereferences those views even on this path.
        if (isAllPermissionOK(needPermissions) && isNoticeOK()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }else if (!isNoticeOK()){ //获取通知权限
            openNoticePermission();
        }
        setContentView(R.layout.activity_start_permissions);
        LinearLayout layout01 = findViewById(R.id.permission_group01);
        LinearLayout layout02 = findViewById(R.id.permission_group02);
        LinearLayout layout03 = findViewById(R.id.permission_group03);
        button = findViewById(R.id.permission_button);
        imageView01 = findViewById(R.id.permission_image01);
        textView01 = findViewById(R.id.permission_title01);
        imageView02 = findViewById(R.id.permission_image02);
        textView02 = findViewById(R.id.permission_title02);
        imageView03 = findViewById(R.id.permission_image03);
        textView03 = findViewById(R.id.permission_title03);
        // The button moves on to login without checking any grants; the styling applied in onStart
        // and onRequestPermissionsResult is the visual cue that everything is granted.
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartPermissionsActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        layout01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationRuntime();
            }
        });
        layout02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoreRuntime();
            }
        });
        layout03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoticePermission();
            }
        });
    }

    /**
     * 获取通知权限
     */
    private void setNoticePermission(){
        // Uses the application context rather than the activity. The interceptor for missing
        // notification access calls executor.execute() at once, so this class adds no prompt of
        // its own before the request continues. onFailed leaves row 3 unmarked.
        AnyPermission.with(getApplicationContext())
                .notificationShow()
                .onWithoutPermission(new RequestInterceptor<Void>() {
                    @Override
                    public void intercept(Void data, Executor executor) {
                        executor.execute();
                    }
                })
                .request(new RequestListener() {
                    @Override
                    public void onSuccess() {
                        imageView03.setBackgroundResource(R.drawable.ic_ok_check_circle_24);
                        textView03.setText("已获取通知权限");
                    }

                    @Override
                    public void onFailed() {

                    }
                });
    }

    /**
     * 获取通知权限的弹窗
     */
    private void openNoticePermission(){
        // The dialog is not cancelable, so back presses and outside taps don't dismiss it; the
        // negative button closes it with no action, and only the positive button leads to
        // setNoticePermission.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("获取通知权限");
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setNoticePermission();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions,grantResults);
        // Views are looked up again here although onCreate already assigned them; the button is
        // not looked up again and relies on onCreate's assignment.
        imageView01 = findViewById(R.id.permission_image01);
        textView01 = findViewById(R.id.permission_title01);
        imageView02 = findViewById(R.id.permission_image02);
        textView02 = findViewById(R.id.permission_title02);
        // The loop is bounded by grantResults, so an empty result array marks nothing.
        // contains("LOCATION") matches both the coarse and fine names, so one granted entry marks
        // row 1. For example, with permissions [COARSE, FINE] and results [GRANTED, DENIED], i=0
        // marks the row, but isAllPermissionOK below returns false and the button stays unstyled.
        for (int i = 0; i < grantResults.length; i++) {
            if (permissions[i].contains("LOCATION") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                imageView01.setBackgroundResource(R.drawable.ic_ok_check_circle_24);
                textView01.setText("已获取位置权限");
            }
            if (permissions[i].contains("STORAGE") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                imageView02.setImageResource(R.drawable.ic_ok_check_circle_24);
                textView02.setText("已获取存储空间权限");
            }
        }
        if (isAllPermissionOK(needPermissions)) {
            button.setBackgroundResource(R.drawable.shapeok);
            button.setTextColor(Color.WHITE);
        }
    }

    /**
     * Compares against PERMISSION_GRANTED, so any other result counts as not granted.
     */
    private boolean isSelfPermissionGranted(Context context ,String permission) {
        return checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static int checkSelfPermission(Context context ,String permission) {
        // Checks the permission for this process's own pid and uid, which tells whether the app
        // itself currently holds it.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    private boolean isAllPermissionOK(String[] permissions){
        // Returns false at the first permission not granted; an empty array returns true.
        for(int i = 0;i<permissions.length;i++){
            if(!isSelfPermissionGranted(getApplicationContext(),permissions[i])){
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否打开的通知权限
     */
    private boolean isNoticeOK(){
        // A one-element array is used because the anonymous listener can capture only effectively
        // final locals. The method returns whatever the listener has written by the time request
        // returns, and false if neither callback has run by then. The interceptor does not call
        // executor.execute().
        final boolean[] isOpen = {false};
        AnyPermission.with(this)
                .notificationShow()
                .onWithoutPermission(new RequestInterceptor<Void>() {
                    @Override
                    public void intercept(Void data, Executor executor) {

                    }
                })
                .request(new RequestListener() {
                    @Override
                    public void onSuccess() {
                        isOpen[0] = true;
                    }

                    @Override
                    public void onFailed() {
                        isOpen[0] = false;
                    }
                });
        return isOpen[0];
    }
    @Override
    protected void onStart() {
        // Runs after onCreate and again each time the activity becomes visible, for example after
        // returning from a settings screen, so rows reflect grants changed outside this screen;
        // notification row 3 is not refreshed here.
        super.onStart();
        for(int i = 0;i<needPermissions.length;i++){
            boolean isOk = isSelfPermissionGranted(getApplicationContext(),needPermissions[i]);
            if (needPermissions[i].contains("LOCATION") && isOk) {
                imageView01.setBackgroundResource(R.drawable.ic_ok_check_circle_24);
                textView01.setText("已获取位置权限");
            }
            if (needPermissions[i].contains("STORAGE") && isOk) {
                imageView02.setImageResource(R.drawable.ic_ok_check_circle_24);
                textView02.setText("已获取存储空间权限");
            }
        }
        if (isAllPermissionOK(needPermissions)) {
            button.setBackgroundResource(R.drawable.shapeok);
            button.setTextColor(Color.WHITE);
        }
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        // Opens this app's details page in system settings; the data URI "package:" followed by
        // the package name selects the app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * 获取位置权限
     */
    private void requestLocationRuntime(){
        // Asks for coarse and fine location together. The interceptor calls executor.execute()
        // immediately, so the request proceeds with no rationale step. onSuccess marks row 1 and
        // onFailed leaves it unchanged; the button style is refreshed only later, by
        // onRequestPermissionsResult or onStart.
        AnyPermission.with(this)
                .runtime(1)
                .permissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .onBeforeRequest(new RequestInterceptor<String>() {
                    @Override
                    public void intercept(String data, Executor executor) {
                        executor.execute();
                    }
                })
                .request(new RequestListener() {
                    @Override
                    public void onSuccess() {
                        imageView01.setBackgroundResource(R.drawable.ic_ok_check_circle_24);
                        textView01.setText("已获取位置权限");
                    }

                    @Override
                    public void onFailed() {
                    }
                });
    }

    /**
     * 获取存储权限
     */
    private void requestStoreRuntime(){
        // Same flow as requestLocationRuntime but for write and read external storage, marking row
        // 2 with setImageResource rather than setBackgroundResource.
        AnyPermission.with(this)
                .runtime(1)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .onBeforeRequest(new RequestInterceptor<String>() {
                    @Override
                    public void intercept(String data, Executor executor) {
                        executor.execute();
                    }
                })
                .request(new RequestListener() {
                    @Override
                    public void onSuccess() {
                        imageView02.setImageResource(R.drawable.ic_ok_check_circle_24);
                        textView02.setText("已获取存储空间权限");
                    }

                    @Override
                    public void onFailed() {
                    }
                });
    }

}
