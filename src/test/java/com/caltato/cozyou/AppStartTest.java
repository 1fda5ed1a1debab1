package com.caltato.cozyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.caltato.cozyou.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue 2, item 9: the app starts as a user starts it. */
public class AppStartTest extends AppTest {

    @Test
    public void firstRunShowsPrivacyDialogAndAgreeingGoesOnToTheGuide() {
        assertTrue(app() instanceof CozyouApplication);
        WelcomeActivity welcome = startApp();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("privacy dialog", dialog);
        assertTrue(dialog.isShowing());
        View agree = findByText(dialog.getWindow().getDecorView(), "同意");
        assertNotNull(findByText(dialog.getWindow().getDecorView(), "退出"));
        agree.performClick();

        idleFor(3000);
        GuideActivity guide = follow(GuideActivity.class);
        assertNotNull(guide);
        assertEquals(Boolean.FALSE, app.net.LoginSession.getInstance().getFresh());
    }
}
