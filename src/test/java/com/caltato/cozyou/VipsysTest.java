/*
 * Base for tests that build screens with Robolectric: every screen made by open or start is
 * recorded and paused, stopped and destroyed after each test, so EventBus listeners and timers do
 * not outlive it. Adds helpers for reading text, waiting on toasts, confirming dialogs and
 * awarding points.
 */
package com.caltato.cozyou;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caltato.cozyou.testing.AppTest;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.net.LoginSession;

/** Helpers of the VIP/points/mall and rooms/system tests: screens are stopped after each test (EventBus, timers). */
abstract class VipsysTest extends AppTest {

    /**
     * Filled by keep in creation order; JUnit makes a new instance for each test, so the list
     * starts empty each time.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            // Runs the lifecycle in its real order, pause before stop before destroy.
            c.pause().stop().destroy();
        }
    }

    /** Waits until the app starts an Activity of this class and creates it. */
    <T extends Activity> T open(Class<T> type) {
        while (true) {
            Intent intent = waitForStartedActivity();
            // Started intents for other classes are consumed and dropped while searching.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                // The app's own intent is passed in, so its extras reach the screen.
                return keep(Robolectric.buildActivity(type, intent).setup());
            }
        }
    }

    /** A screen no code of the app starts (reachable from its host only). */
    <T extends Activity> T start(Class<T> type) {
        return keep(Robolectric.buildActivity(type).setup());
    }

    private <T extends Activity> T keep(ActivityController<T> c) {
        opened.add(c);
        return c.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void waitForToast(String text) {
        try {
            waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            // The message names the last toast, which shows what was shown instead.
            throw new AssertionError("toast \"" + text + "\" not shown; last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog may be either the platform or the AndroidX AlertDialog, which share no
        // getButton method.
        View b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        b.performClick();
        waitUntil(() -> true);
    }

    /** The operator grants the signed-in user points (the server's hook). */
    static void award(long points) throws Exception {
        server().awardPoints(LoginSession.getInstance().getUid(), points);
    }
}
