/*
 * Gates entry to the login screen behind a privacy-terms dialog that must be accepted once per
 * installed version. On creation, check compares the saved acceptance flag and the version code
 * saved at the last answer with the installed version code. A match goes straight to
 * LoginActivity; otherwise showPrivacy builds the dialog. The dialog's text has two tappable
 * phrases that open the agreement and privacy pages, and both of its buttons record the current
 * version code, with the flag set to true on agree and false on disagree.
 */
package com.solrivex.finder.ui.agree;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.solrivex.finder.R;
import com.solrivex.finder.ui.license.AgreementWebActivity;
import com.solrivex.finder.ui.license.PrivacyWebActivity;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.utils.AppUtil;
import com.solrivex.finder.utils.SPUtil;

/**
 * 隐私协议界面
 */
public class AgreeActivity extends AppCompatActivity  {
    //隐私政策是否查阅过
    private String SP_PRIVACY = "sp_privacy";
    //上次确认隐私政策时的版本号
    private String SP_VERSION_CODE = "sp_version_code";

    //隐私政策是否点击查阅
    private boolean isCheckPrivacy = false;
    //当前版本
    private long versionCode, currentVersionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);
        check();
    }

    /**
     * 检查agree状态
     */
    private void check() {
        currentVersionCode = AppUtil.getAppVersionCode(this);

        // The (long) cast unboxes whatever SPUtil returns, so the stored value must be a Long. On
        // a fresh install the flag defaults to false, so the dialog is shown.
        versionCode = (long) SPUtil.get(this, SP_VERSION_CODE, 0L);
        //升级版本重新提醒用户审核条例
        isCheckPrivacy = (boolean) SPUtil.get(this, SP_PRIVACY, false);
        // Both conditions are needed: terms accepted under stored version 5 with version 6 now
        // installed fall to the else branch, and the user is asked again.
        if (isCheckPrivacy && versionCode == currentVersionCode) {
            //已经同意条例
            startActivity(new Intent(this,LoginActivity.class));
            finish();
        } else {
            //需要查阅隐私
            showPrivacy(this);
        }
    }

    /**
     * 显示隐私政策
     */
    private void showPrivacy(Context context) {
        PrivacyDialog dialog = new PrivacyDialog(this);
        TextView tvCon = dialog.findViewById(R.id.tv_privacy_tips);
        TextView btnDisagree = dialog.findViewById(R.id.btn_exit);
        TextView btnAgree = dialog.findViewById(R.id.btn_enter);
        dialog.show();
        String tips = context.getResources().getString(R.string.privacy_tips);
        String key1 = context.getResources().getString(R.string.privacy_tips_key1);
        String key2 = context.getResources().getString(R.string.privacy_tips_key2);
        // Both key phrases must occur in tips, because each span starts at the indexOf result and
        // ends at that position plus the key length. For example, key1 of length 4 at index 10
        // gives a span from 10 to 14.
        final int position1 = tips.indexOf(key1);
        final int position2 = tips.indexOf(key2);
        SpannableString spannableString = new SpannableString(tips);

        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)),
                position1, position1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)),
                position2, position2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true flag makes 18 a size in dip rather than pixels, so only the two key phrases are
        // enlarged.
        spannableString.setSpan(new AbsoluteSizeSpan(18, true),
                position1, position1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true),
                position2, position2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(AgreeActivity.this, AgreementWebActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Overriding without calling super skips ClickableSpan's default link colour and
                // underline, so the blue comes only from the ForegroundColorSpan set above.
                ds.setUnderlineText(false);
            }
        }, position1, position1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(AgreeActivity.this, PrivacyWebActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, position2, position2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what routes touches to the ClickableSpans, and without it the
        // phrases do not respond. The transparent highlight hides the background that would
        // otherwise flash on a tap.
        tvCon.setHighlightColor(Color.TRANSPARENT);
        tvCon.setMovementMethod(LinkMovementMethod.getInstance());
        tvCon.setText(spannableString);

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        //dialog宽度为屏幕宽度的80%
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // For example, a 1080-pixel-wide display gives a dialog 864 pixels wide.
        attributes.width = (int) (defaultDisplay.getWidth() * 0.8);
        dialog.getWindow().setAttributes(attributes);

        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Disagreeing still saves the version, but with the flag false, so the next launch
                // fails the check and shows the dialog again. Finishing closes this screen without
                // opening login.
                SPUtil.put(AgreeActivity.this, SP_VERSION_CODE, currentVersionCode);
                SPUtil.put(AgreeActivity.this, SP_PRIVACY, false);
                finish();
            }
        });
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Saving the current version with true lets check skip the dialog on later
                // launches until the installed version code changes.
                SPUtil.put(AgreeActivity.this, SP_VERSION_CODE, currentVersionCode);
                SPUtil.put(AgreeActivity.this, SP_PRIVACY, true);

                Intent intent = new Intent(AgreeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
