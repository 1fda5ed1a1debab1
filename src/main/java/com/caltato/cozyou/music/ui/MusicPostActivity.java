/*
 * Shows the music list screen. On creation it sets up a custom toolbar, wires the back, share and
 * refresh buttons, and puts a LatestFragment for media id "latest" into the container. Fragments
 * are found again by CONTAINER_TAG. showListFragment keeps an existing fragment that already has
 * the same media id, while showLatestFragment always replaces it with a new fragment carrying a
 * fresh offset from the static requestSeq. Choosing a playable item starts playback through the
 * session's transport controls. An intent with EXTRA_START_FULLSCREEN set also opens
 * FullScreenPlayerActivity, but onCreate skips this when the activity is rebuilt from saved state.
 */
package com.caltato.cozyou.music.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.common.AppUtils;
import app.music.list.BaseDetailActivity;
import app.music.list.LatestFragment;
import app.music.util.Logger;
import app.net.LoginSession;

import com.gyf.immersionbar.ImmersionBar;
import com.caltato.cozyou.R;

public class MusicPostActivity extends BaseDetailActivity implements LatestFragment.LatestCallbacks {

    /**
     * Log tag used by showMessage.
     */
    private static final String TAG = Logger.makeLogTag(MusicPostActivity.class);
    /**
     * Both show methods add the list fragment under this tag, and findListFragment looks it up by
     * the same tag, so every path must use this value.
     */
    private static final String CONTAINER_TAG = "uamp_list_container";
    /**
     * Boolean extra; when true, startFullScreenActivityIfNeeded opens the full-screen player with
     * the forwarded media description.
     */
    public static final String EXTRA_START_FULLSCREEN =
            "com.caltato.cozyou.music.EXTRA_START_FULLSCREEN";

    /**
     * Used with {@link #EXTRA_START_FULLSCREEN} to carry the current media description to
     * the {@link FullScreenPlayerActivity}.
     */
    public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION =
            "com.caltato.cozyou.music.CURRENT_MEDIA_DESCRIPTION";

    /**
     * String extra that handleIntent reads only when the full-screen flag is true.
     */
    public static final String EXTRA_NOTIFICATION_GENRE =
            "com.caltato.cozyou.music.NOTIFICATION_GENRE";

    /**
     * Static, so the count is shared by every instance of this activity and survives recreation
     * while the process lives. Each refresh increments it before use, so the first refresh passes
     * offset 1 and the second passes 2.
     */
    public static int requestSeq = 0;
    /**
     * Bundle key under which onSaveInstanceState stores the media id.
     */
    private static final String EXTRA_MEDIA_ID = "com.caltato.cozyou.music.MEDIA_ID";
    private ImageButton refreshButton;

    /**
     * Returns null until a fragment has been added under CONTAINER_TAG; the cast expects the
     * tagged fragment to be a LatestFragment.
     */
    private LatestFragment findListFragment() {
        return (LatestFragment) getFragmentManager().findFragmentByTag(CONTAINER_TAG);
    }

    private void showListFragment(String mediaId) {
        LatestFragment fragment = findListFragment();
        // Replaces the fragment only when none exists or its media id differs. For example, two
        // calls with "latest" commit just one transaction.
        if (fragment == null ||
                !TextUtils.equals(fragment.getLatestMediaId(), mediaId)) {
            fragment = new LatestFragment();
            fragment.setMediaId(mediaId);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The four animators are enter, exit, pop-enter and pop-exit, in that order.
            transaction.setCustomAnimations(
                    R.animator.slide_in_from_right, R.animator.slide_out_to_left,
                    R.animator.slide_in_from_left, R.animator.slide_out_to_right);
            // replace, not add, keeps at most one fragment under CONTAINER_TAG in the container.
            transaction.replace(R.id.container, fragment, CONTAINER_TAG);
            transaction.commit();
        }
    }

    /**
     * Always builds a new fragment, so a refresh reloads the list even though the media id is
     * unchanged.
     */
    private void showLatestFragment() {
        LatestFragment fragment = new LatestFragment();
        // Incremented before setOffset so each new fragment gets a distinct offset.
        requestSeq += 1;
        fragment.setOffset(requestSeq);
        fragment.setMediaId("latest");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.animator.slide_in_from_right, R.animator.slide_out_to_left,
                R.animator.slide_in_from_left, R.animator.slide_out_to_right);
        transaction.replace(R.id.container, fragment, CONTAINER_TAG);
        transaction.commit();

    }

    /**
     * Whatever the bundle or intent contain, this always ends by showing the "latest" list.
     */
    public void handleIntent(Bundle savedInstanceState, Intent intent) {

        String genre = null;
        if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_MEDIA_ID);
        }

        if (intent != null && intent.getBooleanExtra(EXTRA_START_FULLSCREEN, false)) {
            genre = intent.getStringExtra(EXTRA_NOTIFICATION_GENRE);
        }

        showListFragment("latest");

    }

    @Override
    public void onItemSelected(MediaBrowserCompat.MediaItem mediaItem) {
        // Only playable items start playback; other items are ignored here.
        if (mediaItem.isPlayable()) {

            // Needs a MediaControllerCompat already attached to this activity;
            // getTransportControls is called on whatever getMediaController returns.
            MediaControllerCompat.TransportControls controls =
                    MediaControllerCompat.getMediaController(this).getTransportControls();
            controls.playFromMediaId(mediaItem.getMediaId(), null);

        }
    }

    @Override
    public void showMessage(CharSequence title) {
        Logger.log(TAG, "Setting toolbar title to ", title);
        // A null title falls back to the app name.
        if (title == null) {
            title = getString(R.string.app_name);
        }
        setTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Must run after setContentView because it looks up the toolbar and title views in that
        // layout.
        setCustomActionBar();

        ImageView leftButton = (ImageView) findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returns RESULT_OK with an empty intent to the caller before closing.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ImageView rightButton = (ImageView) findViewById(R.id.right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isVisitor = LoginSession.getInstance().isVisitor();

                // Visitors get the login dialog instead of the share screen.
                if (isVisitor) {
                    AppUtils.showLoginDialog(MusicPostActivity.this,
                            getString(R.string.error_visitor_publish));
                    return;
                }

                Intent it = new Intent(MusicPostActivity.this, MusicShareActivity.class);
                startActivity(it);

            }
        });

        refreshButton = (ImageButton) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLatest(MusicPostActivity.this);
            }
        });

        // The list is set up on every creation, but the full-screen player opens only on a fresh
        // start, so recreating the activity does not open it again.
        handleIntent(savedInstanceState, getIntent());
        if (savedInstanceState == null) {
            startFullScreenActivityIfNeeded(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        // A new intent is handled like a fresh start with no saved state.
        handleIntent(null, intent);
        startFullScreenActivityIfNeeded(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // getMediaId always returns "latest", so the key is always written.
        String mediaId = getMediaId();
        if (mediaId != null) {
            outState.putString(EXTRA_MEDIA_ID, mediaId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refreshList() {
        // Expects the list fragment to be present already.
        LatestFragment fragment = findListFragment();
        fragment.refresh();
    }

    private void setCustomActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Zero padding and content insets let the custom toolbar layout span the full width.
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText("音乐");
        setSupportActionBar(toolbar);

        ImmersionBar.with(this)
                // 默认状态栏字体颜色为黑色
                .statusBarDarkFont(true, 0.2f).init();
    }

    private void startFullScreenActivityIfNeeded(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_START_FULLSCREEN, false)) {
            // CLEAR_TOP plus SINGLE_TOP reuses a player instance already in the task instead of
            // stacking a new one.
            Intent fullScreenIntent = new Intent(this, FullScreenPlayerActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(EXTRA_CURRENT_MEDIA_DESCRIPTION,
                            (Parcelable) intent.getParcelableExtra(EXTRA_CURRENT_MEDIA_DESCRIPTION));
            startActivity(fullScreenIntent);
        }
    }

    public String getMediaId() {
        return "latest";
    }

    /**
     * Static entry point used by the refresh button; each call replaces the list with a new
     * fragment.
     */
    public static void refreshLatest(MusicPostActivity activity){
        activity.showLatestFragment();
    }
}
