/*
 * Reuses AgreementWebActivity unchanged except for title and page, which are set before onCreate
 * runs.
 */
package com.solrivex.finder.ui.license;

/**
 * 隐私政策页面，显示应用内置的 assets/privacy.html
 */
public class PrivacyWebActivity extends AgreementWebActivity {
    {
        title = "隐私政策";
        page = "privacy.html";
    }
}
