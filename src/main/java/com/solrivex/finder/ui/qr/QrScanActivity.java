/*
 * Turns each frame decoded by the barcode view into one of two outcomes. JSON text with a known
 * type and a uuid starts the matching screen with uuid, name, phone and type extras, then closes
 * this one. Anything else shows a toast, and scanning goes on. Decoding runs only while the
 * preview is resumed: onResume resumes it when camera permission is held, the permission callback
 * resumes it after a grant, and onPause stops it.
 */
package com.solrivex.finder.ui.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.add.AddFamilyActivity;
import com.solrivex.finder.ui.add.WatchTeamActivity;

/**
 * 扫码界面（IntentIntegrator 的 capture activity）：解析本应用的二维码，
 * type 1 打开添加好友，type 2 打开关注团队。
 */
public class QrScanActivity extends AppCompatActivity {
    private static final int CAMERA_REQUEST = 1;
    private DecoratedBarcodeView barcodeView;
    /**
     * Set before the first request, so returning from a denied permission dialog does not ask
     * again on every resume.
     */
    private boolean askedPermission = false;
    /**
     * The last text rejected as invalid; keeps a bad code held in view from toasting on every
     * frame.
     */
    private String lastText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("扫一扫");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        barcodeView = findViewById(R.id.qr_scan_view);
        barcodeView.initializeFromIntent(getIntent());
        // Continuous decoding calls back for every frame it reads, so handleResult can see the
        // same text many times.
        barcodeView.decodeContinuous(result -> handleResult(result.getText()));
    }

    /**
     * 处理扫描到的文本：本应用的二维码打开对应页面并关闭扫码，其他内容提示后继续扫描。
     */
    public void handleResult(String text) {
        JSONObject json = null;
        // Non-JSON text makes the parser throw; json then stays null and the text is treated as
        // invalid.
        try {
            json = JSON.parseObject(text);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        String type = json == null ? null : json.getString("type");
        Class<?> target = "1".equals(type) ? AddFamilyActivity.class : "2".equals(type) ? WatchTeamActivity.class : null;
        // Only type and uuid are required. For example, {"type":"2","uuid":"a1"} opens
        // WatchTeamActivity, while the same text without uuid is rejected.
        if (target == null || json.getString("uuid") == null) {
            // 连续扫描时同一个无效码只提示一次
            if (text == null || !text.equals(lastText)) {
                Toast.makeText(this, "不是有效的二维码", Toast.LENGTH_SHORT).show();
            }
            lastText = text;
            return;
        }
        Intent intent = new Intent(this, target);
        intent.putExtra("fuuid", json.getString("uuid"));
        // String.valueOf turns a missing name or phone into the text "null" rather than a null
        // extra.
        intent.putExtra("fname", String.valueOf(json.getString("name")));
        intent.putExtra("fphone", String.valueOf(json.getString("phone")));
        intent.putExtra("ftype", type);
        startActivity(intent);
        // Closing here takes the scanner off the back stack, so going back from the opened screen
        // skips it.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        } else if (!askedPermission) {
            askedPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because one permission is requested; after a denial the
        // preview stays paused.
        if (requestCode == CAMERA_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
