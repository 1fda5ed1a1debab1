/*
 * Starts the app from its launcher screen and checks what the user sees first. A second test
 * checks every activity themed AppTheme_ActionBar. It builds each such screen from the manifest
 * with extras any of them might read. It then compares the screen's first content view with the
 * position of the action bar.
 */
package com.caltato.cozyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.caltato.cozyou.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.net.ArticleCache;
import app.net.ArticleFeed;
import app.net.TopicList;

/** The app starts as a user starts it. */
public class AppStartTest extends AppTest {

    @Test
    public void firstRunShowsPrivacyDialogAndAgreeingGoesOnToTheGuide() {
        // The Application object is the app's own subclass, so its startup code has run.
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
        // Agreeing turns getFresh to FALSE; refusing leaves it TRUE.
        assertEquals(Boolean.FALSE, app.net.LoginSession.getInstance().getFresh());
    }

    /** Screens themed with the action bar start ImmersionBar; their content still begins below the bar. */
    @Test
    public void actionBarScreensKeepTheirContentBelowTheBar() throws Exception {
        signUp();
        // Extras for every themed screen: an article and a topic with empty defaults, plus a music
        // article id that resolves to a track put straight into the cache.
        ArticleFeed.Article article = new ArticleFeed.Article();
        article.content = "";
        ArticleCache.Track track = new ArticleCache.Track();
        track.articleId = "action-bar-check";   // no id the server hands out
        track.content = "";
        ArticleCache.getInstance().entries.put(track.articleId, track);
        int screens = 0;
        for (ActivityInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // Only screens whose manifest theme is exactly AppTheme_ActionBar are checked.
            if (info.theme != R.style.AppTheme_ActionBar) {
                continue;
            }
            Intent intent = new Intent(app(), Class.forName(info.name))
                    .putExtra("article", article)
                    .putExtra("topic", new TopicList.Topic())
                    .putExtra("MusicArticleId", track.articleId);
            Activity screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            idleFor(0);
            View bar = screen.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar_container);
            View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            // Uses the root's first child when the root is a group, otherwise the root itself.
            View first = root instanceof ViewGroup ? ((ViewGroup) root).getChildAt(0) : root;
            int[] barAt = new int[2];
            int[] firstAt = new int[2];
            bar.getLocationInWindow(barAt);
            first.getLocationInWindow(firstAt);
            // Passes when the first content view starts at or below the bar's bottom edge. For
            // example, a bar at y 50 with height 56 needs the view at 106 or lower. The activity
            // name labels any failure.
            assertTrue(info.name, bar.getHeight() > 0 && firstAt[1] >= barAt[1] + bar.getHeight());
            screens++;
        }
        // The count ensures the loop did not check fewer screens without notice; adding or
        // removing a themed activity changes it.
        assertEquals(16, screens);
    }
}
