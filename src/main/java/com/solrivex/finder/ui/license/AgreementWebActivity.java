/*
 * Shows a bundled HTML page in a WebView, with an up button that closes the activity. The title
 * and page come from two protected fields, so a subclass can swap them in an instance initializer.
 */
package com.solrivex.finder.ui.license;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solrivex.finder.R;

/**
 * 用户协议页面，显示应用内置的 assets/agreement.html
 */
public class AgreementWebActivity extends AppCompatActivity {
    /**
     * Subclasses reassign these in an initializer block, which runs during construction and so
     * before onCreate reads them.
     */
    protected String title = "用户协议";
    protected String page = "agreement.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl("file:///android_asset/" + page);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow reports android.R.id.home; finishing returns to whatever
        // started this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
