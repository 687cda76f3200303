/*
 * Checks the first-run consent dialog of AgreeActivity: accepting opens login and finishes the
 * activity, while refusing finishes it without opening anything. Acceptance is remembered against
 * the stored sp_version_code. The dialog's tips text holds clickable phrases that open web screens
 * loading bundled asset pages. Each test builds the activity with setup() and inspects the latest
 * dialog Robolectric recorded.
 */
package com.solrivex.finder.ui.agree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.license.AgreementWebActivity;
import com.solrivex.finder.ui.license.PrivacyWebActivity;
import com.solrivex.finder.ui.login.LoginActivity;
import com.solrivex.finder.utils.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AgreeActivityTest extends AppTest {

    @Test
    public void agreeOpensLogin() {
        ActivityController<AgreeActivity> c = Robolectric.buildActivity(AgreeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.btn_enter)).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void acceptedSameVersionGoesStraightToLoginAndAnUpgradeAsksAgain() {
        ActivityController<AgreeActivity> c = Robolectric.buildActivity(AgreeActivity.class).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        ((TextView) first.findViewById(R.id.btn_enter)).performClick();
        shadowOf(c.get()).getNextStartedActivity();

        AgreeActivity again = Robolectric.buildActivity(AgreeActivity.class).setup().get();
        // No new dialog was shown: the latest recorded dialog is still the first one, so a
        // remembered acceptance skips straight to login.
        assertSame(first, ShadowDialog.getLatestDialog());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());

        // accepted under an older version: asked again
        SPUtil.put(app, "sp_version_code", (long) SPUtil.get(app, "sp_version_code", 0L) - 1);
        // The stored version code was lowered by one, so the acceptance looks older than the
        // running app; the dialog shows again and the activity stays open.
        AgreeActivity upgraded = Robolectric.buildActivity(AgreeActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(upgraded.isFinishing());
    }

    @Test
    public void refuseClosesAndAsksAgainNextTime() {
        ActivityController<AgreeActivity> c = Robolectric.buildActivity(AgreeActivity.class).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        ((TextView) first.findViewById(R.id.btn_exit)).performClick();
        // Refusing dismisses the dialog, finishes and starts nothing, and the next launch still
        // shows a fresh dialog.
        assertFalse(first.isShowing());
        assertTrue(c.get().isFinishing());
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        AgreeActivity again = Robolectric.buildActivity(AgreeActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.isFinishing());
    }

    @Test
    public void keyPhrasesOpenTheBundledPages() throws Exception {
        ActivityController<AgreeActivity> c = Robolectric.buildActivity(AgreeActivity.class).setup();
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_tips);
        assertLinkOpens(c.get(), tips, "《用户协议》", AgreementWebActivity.class, "agreement.html");
        assertLinkOpens(c.get(), tips, "《隐私政策》", PrivacyWebActivity.class, "privacy.html");
    }

    private void assertLinkOpens(AgreeActivity agree, TextView tips, String phrase, Class<? extends Activity> page,
                                 String asset) throws Exception {
        Spanned text = (Spanned) tips.getText();
        // Finds the phrase in the tips text; exactly one clickable span must cover it.
        int at = text.toString().indexOf(phrase);
        ClickableSpan[] spans = text.getSpans(at, at + phrase.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        // The span is clicked directly, as a tap on the phrase would.
        spans[0].onClick(tips);
        Intent intent = shadowOf(agree).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(page, intent).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/" + asset, shadowOf(view).getLastLoadedUrl());
        // The asset must also exist in the app's bundle and have some content.
        assertTrue(app.getAssets().open(asset).available() > 0);
    }
}
