/*
 * Title-less dialog showing dialog_privacy. requestWindowFeature is called before setContentView,
 * as the platform requires, and setCancelable(false) blocks the back key and outside touches.
 */
package com.solrivex.finder.ui.agree;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.solrivex.finder.R;

/**
 * 隐私政策弹窗，只能通过"同意"或"不同意"关闭
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
    }
}
