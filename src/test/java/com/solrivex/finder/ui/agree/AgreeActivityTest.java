package com.solrivex.finder.ui.agree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.solrivex.finder.AppTest;
import com.solrivex.finder.R;
import com.solrivex.finder.ui.login.LoginActivity;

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
}
