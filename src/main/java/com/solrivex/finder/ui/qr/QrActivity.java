/*
 * Builds a small JSON object describing either the current user or a team and shows it as a QR
 * code image, with the name as caption. The ftype extra picks the source: 2 reads the team fields
 * from extras, and any other value reads the stored user from UserInfo. createQrBitmap turns the
 * text into a black-and-white Bitmap of at least 600 by 600 pixels.
 */
package com.solrivex.finder.ui.qr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrivex.finder.R;
import com.solrivex.finder.utils.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 显示二维码：ftype 1 为我的信息，ftype 2 为团队信息，扫码后由 QrScanActivity 解析。
 */
public class QrActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The true argument makes the object ordered, so keys are serialised in insertion order:
        // uuid, name, phone, type.
        JSONObject json = new JSONObject(true);
        // A missing ftype defaults to 1, and any value other than 2 also shows the user's own
        // code.
        if (intent.getIntExtra("ftype", 1) == 2) {
            actionBar.setTitle("团队二维码");
            json.put("uuid", intent.getStringExtra("tuuid"));
            json.put("name", intent.getStringExtra("tname"));
            json.put("phone", intent.getStringExtra("tphone"));
            // type in the payload records which kind was encoded: 2 for a team, 1 for the user.
            json.put("type", 2);
        } else {
            actionBar.setTitle("我的二维码");
            json.put("uuid", UserInfo.getMyUid(this));
            json.put("name", UserInfo.getMyName(this));
            json.put("phone", UserInfo.getMyPhone(this));
            json.put("type", 1);
        }
        TextView qrName = findViewById(R.id.qr_name);
        qrName.setText(json.getString("name"));
        ImageView qrImage = findViewById(R.id.qr_image);
        try {
            // If encoding fails, the stack trace is printed and the image stays empty, while the
            // name is still shown.
            qrImage.setImageBitmap(createQrBitmap(json.toJSONString(), 600));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private Bitmap createQrBitmap(String text, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 is set so that non-ASCII names are encoded as their UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A quiet zone of 1 module instead of ZXing's default of 4, so the code fills more of the
        // bitmap.
        hints.put(EncodeHintType.MARGIN, 1);
        // The matrix is at least size by size, so the loops below use its actual width and height.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: pixel (x, y) goes to y * width + x, so (5, 2) in a 600-wide
                // matrix is index 1205.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reports android.R.id.home and simply finishes this screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
