/*
 * Exercises music under Robolectric, with the media session classes shadowed by MediaSessionRelay,
 * seeding posts through server calls and then driving the feed, the playback service's controls,
 * notification and audio focus, the detail, collects, share-and-publish and group screens. Before
 * each test, player resets the relay and installs a media info provider that appends every source
 * the app opens to the shared opened list, so tests can check which URL playback used. seedMusic
 * uploads a cover and publishes a post, openMusic reaches the music feed and row finds a track by
 * title. controller, waitState and playing read the MediaControllerCompat a screen is bound to,
 * while simpleService connects a separate browser to MusicSimpleService.
 */
package com.caltato.cozyou;

import static com.caltato.cozyou.MatchJobsTest.call;
import static com.caltato.cozyou.PublishJobsTest.pickPhoto;
import static com.caltato.cozyou.SocialJobsTest.form;
import static com.caltato.cozyou.SocialJobsTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.caltato.cozyou.group.GroupDetailActivity;
import com.caltato.cozyou.multimedia.MusicDetailActivity;
import com.caltato.cozyou.multimedia.adapter.MultiMediaArticlesAdapter;
import com.caltato.cozyou.music.MusicSimpleService;
import com.caltato.cozyou.music.ui.FullScreenPlayerActivity;
import com.caltato.cozyou.music.ui.MusicArticleDetailActivity;
import com.caltato.cozyou.music.ui.MusicCollectsActivity;
import com.caltato.cozyou.music.ui.MusicPlayerActivity;
import com.caltato.cozyou.music.ui.MusicPostActivity;
import com.caltato.cozyou.music.ui.MusicPublishActivity;
import com.caltato.cozyou.music.ui.MusicShareActivity;
import com.caltato.cozyou.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.common.HttpRequests;
import app.music.AlbumArtCache;
import app.net.ArticleCache;

/** Music (JOBS 8.1–8.8, 4.8): the feed, MusicService and its player, detail, collects, publishing. */
@Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class})
public class MusicJobsTest extends AppTest {

    /** What the app asked the media player to open (Robolectric's player plays any source for 3 minutes). */
    static final List<DataSource> opened = new CopyOnWriteArrayList<>();

    // Runs before every test, because both the relay state and opened are static and would
    // otherwise carry over from the previous test.
    @Before
    public void player() {
        MediaSessionRelay.reset();
        opened.clear();
        // MediaInfo(180000, 0) reports a 180000 ms duration with no preparation delay, so prepare
        // completes at once and the service can reach PLAYING.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
    }

    /** A music post as the share/publish screens make it: a cover upload, then music/publish; returns its title. */
    static String seedMusic(String name) throws Exception {
        // Three bytes are enough for the upload but are not a decodable image; the cover test
        // passes a real PNG instead.
        return seedMusic(name, new byte[] {1, 2, 3});
    }

    static String seedMusic(String name, byte[] cover) throws Exception {
        // The server answers with the upload target url and the objname the post must list in
        // imglist.
        JSONObject upload = call("articles/publish/url", form("format", "jpg"), null);
        HttpURLConnection put = (HttpURLConnection) new URL(upload.getString("url")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // The bytes go up by a raw PUT; try-with-resources closes the stream before the response
        // code is read.
        try (OutputStream out = put.getOutputStream()) {
            out.write(cover);
        }
        // Any status other than 200 fails the test here, before a post is published with a missing
        // cover.
        assertEquals(200, put.getResponseCode());
        // The mp3 link sits on the fixed host and is named after the title, so the feed test can
        // expect HttpRequests.url's rewrite of it; imgnum 1 matches the single objname.
        JSONObject data = new JSONObject().put("musicid", "http://203.0.113.10/music/" + name + ".mp3")
                .put("content", "听" + name).put("imgnum", 1).put("imglist", new JSONArray().put(upload.getString("objname")));
        call("music/publish", null, new JSONObject().put("data", data));
        // The tests look rows up with this name as the track title.
        return name;
    }

    static MusicPostActivity openMusic(MainActivity main) {
        click(main, R.id.main_tab_play);
        click(main, R.id.music_layout);
        return follow(MusicPostActivity.class);
    }

    /** The row of a music list (LatestFragment / CollectFragment) whose title is the given one. */
    static int row(Activity screen, String title) {
        // Polls until a MediaItem whose description title equals the given text appears;
        // contentEquals compares the String against the CharSequence title.
        ListView list = screen.findViewById(R.id.list_view);
        final int[] at = {-1};
        waitUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // The cast relies on these music lists holding only MediaBrowserCompat.MediaItem
                // entries.
                MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem) list.getAdapter().getItem(i);
                if (title.contentEquals(item.getDescription().getTitle())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    static MediaControllerCompat controller(Activity screen) {
        // The screen gets its controller only after its media browser connects, so it is polled
        // rather than read at once.
        waitUntil(() -> MediaControllerCompat.getMediaController(screen) != null);
        return MediaControllerCompat.getMediaController(screen);
    }

    static void waitState(Activity screen, int state) {
        // The playback state stays null until the session publishes one, hence the null check
        // before the comparison.
        waitUntil(() -> controller(screen).getPlaybackState() != null
                && controller(screen).getPlaybackState().getState() == state);
    }

    static String playing(Activity screen) {
        // The title comes from the session's metadata, not from any view, so it shows what the
        // service itself is playing.
        return controller(screen).getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /** The bottom playback controls' title line. */
    static String controlsTitle(AppCompatActivity screen) {
        // The controls fragment is looked up by container id on each call, so the title is read
        // from whatever fragment is attached at that moment.
        return ((TextView) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_playback_controls)
                .getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void feed_tapPlays_controlsAndServiceFollowPauseNextStop() throws Exception {
        MainActivity main = signUp();
        String first = seedMusic("first" + newPhone());
        seedMusic("second" + newPhone());
        MusicPostActivity music = openMusic(main);
        ListView list = music.findViewById(R.id.list_view);
        // row waits until the track is listed and returns its position for the click.
        list.performItemClick(null, row(music, first), 0);   // tap → MusicService plays the post's mp3_url

        waitState(music, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(first, playing(music));
        assertTrue(controlsTitle(music).contains(first));
        // the fixed host of mp3_url goes to the replacement server
        assertEquals(DataSource.toDataSource(HttpRequests.url("http://203.0.113.10/music/" + first + ".mp3")),
                opened.get(opened.size() - 1));

        click(music, R.id.play_pause);   // bottom controls: pause
        waitState(music, PlaybackStateCompat.STATE_PAUSED);
        click(music, R.id.play_pause);   // and play again
        waitState(music, PlaybackStateCompat.STATE_PLAYING);

        // The wait on a changed title comes before the state check, so a PLAYING state left over
        // from the first track cannot satisfy it.
        controller(music).getTransportControls().skipToNext();
        waitUntil(() -> !first.equals(playing(music)));
        waitState(music, PlaybackStateCompat.STATE_PLAYING);
        // The bottom controls must follow the session onto the new track.
        assertTrue(controlsTitle(music).contains(playing(music)));

        controller(music).getTransportControls().stop();
        // Stopping through the transport controls must reach STOPPED in the session's state.
        waitState(music, PlaybackStateCompat.STATE_STOPPED);
    }

    /** The cover URL of the listed track with this title. */
    static String art(String title) {
        // Takes the first image URL of the cached track with this title; get throws if the feed
        // has not cached it yet, so callers first wait on row.
        return ArticleCache.getInstance().entries.values().stream().filter(t -> title.equals(t.title))
                .findFirst().get().imgUrls.get(0);
    }

    @Test
    public void feed_aReusedRowShowsOnlyItsOwnTracksCover() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG gives covers that decode into real bitmaps for AlbumArtCache.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MainActivity main = signUp();
        List<String> covers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            covers.add(seedMusic("cover" + newPhone(), png.toByteArray()));
        }
        MusicPostActivity music = openMusic(main);
        ListView list = music.findViewById(R.id.list_view);
        // Waiting on each title first makes sure all four tracks are listed before positions are
        // compared.
        covers.forEach(title -> row(music, title));
        // Picks a track past the last visible position, so no row has been drawn for it and its
        // cover cannot be cached yet, which the assertNull below checks.
        String first = covers.stream().filter(title -> row(music, title) > list.getLastVisiblePosition())
                .findFirst().get();   // a track whose row is not drawn yet
        // Any other track serves as second: index 1 when first is index 0, otherwise index 0.
        String second = covers.get(covers.indexOf(first) == 0 ? 1 : 0);
        assertNull(AlbumArtCache.getInstance().getBitmap(art(first)));
        list.getAdapter().getView(row(music, second), null, list);   // loads the second cover
        waitUntil(() -> AlbumArtCache.getInstance().getBitmap(art(second)) != null);

        View row = list.getAdapter().getView(row(music, first), null, list);   // the first cover starts loading,
        list.getAdapter().getView(row(music, second), row, list);   // and the row is reused for the second track
        ImageView cover = row.findViewById(R.id.music_img);
        // Holds the bitmap shown once the row was rebound to second; it must still be the one
        // shown after first's cover finishes.
        Bitmap secondCover = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        waitUntil(() -> AlbumArtCache.getInstance().getBitmap(art(first)) != null);
        // The pause gives the background load time to post its result before the main looper is
        // idled.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();   // the first cover's late callback
        // assertSame demands the very same bitmap object, so first's late result must not have
        // replaced the reused row's image.
        assertSame(secondCover, ((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    @Test
    public void notification_actionsDriveTheServiceAndOpenThePlayer() throws Exception {
        MainActivity main = signUp();
        String song = seedMusic("notified" + newPhone());
        MusicPostActivity music = openMusic(main);
        ((ListView) music.findViewById(R.id.list_view)).performItemClick(null, row(music, song), 0);
        waitState(music, PlaybackStateCompat.STATE_PLAYING);

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 412, and only once playback has started, so
        // it is polled.
        waitUntil(() -> shadowOf(manager).getNotification(412) != null);
        Notification shown = shadowOf(manager).getNotification(412);
        assertEquals(song, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The button's PendingIntent is sent as a tap would send it, and the session must then
        // pause, and play again with the other label.
        action(manager, app().getString(R.string.label_pause)).send();
        waitState(music, PlaybackStateCompat.STATE_PAUSED);
        action(manager, app().getString(R.string.label_play)).send();
        waitState(music, PlaybackStateCompat.STATE_PLAYING);

        // another app takes the audio focus for a moment: playback pauses, and goes on when the focus comes back
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitState(music, PlaybackStateCompat.STATE_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitState(music, PlaybackStateCompat.STATE_PLAYING);
        // Captured now, before the full-screen player opens, and sent at the end to stand for
        // swiping the notification away.
        android.app.PendingIntent swipedAway = shadowOf(manager).getNotification(412).deleteIntent;

        // tapping it opens the player, which goes full screen on the playing track
        Intent open = shadowOf(shadowOf(manager).getNotification(412).contentIntent).getSavedIntent();
        // The content intent must target MusicPlayerActivity with the fullscreen extra; building
        // that activity from it has to start FullScreenPlayerActivity.
        assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(MusicPostActivity.EXTRA_START_FULLSCREEN, false));
        Robolectric.buildActivity(MusicPlayerActivity.class, open).setup();
        FullScreenPlayerActivity full = follow(FullScreenPlayerActivity.class);
        assertEquals(song, ((TextView) full.findViewById(R.id.title)).getText().toString());

        // swiping the notification away stops the playback
        swipedAway.send();
        waitState(music, PlaybackStateCompat.STATE_STOPPED);
    }

    // The labels change with the play state, so this polls until an action with the label exists,
    // then scans again to return its intent; the AssertionError is reached only if that action is
    // gone by the second scan.
    static android.app.PendingIntent action(NotificationManager manager, String label) {
        waitUntil(() -> {
            for (Notification.Action a : shadowOf(manager).getNotification(412).actions) {
                if (label.contentEquals(a.title)) {
                    return true;
                }
            }
            return false;
        });
        for (Notification.Action a : shadowOf(manager).getNotification(412).actions) {
            if (label.contentEquals(a.title)) {
                return a.actionIntent;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void musicDetail_likeCollectComment_andItsControlsPlayThePost() throws Exception {
        MainActivity main = signUp();
        String song = seedMusic("detail" + newPhone());
        MusicPostActivity music = openMusic(main);
        row(music, song);   // the feed has loaded the track into the cache the detail reads
        // The post just seeded is taken as the newest on music/latest, giving the article id the
        // detail needs.
        JSONObject post = PublishJobsTest.newest("music/latest", "start", "0");
        String id = post.getString("articleid");
        // The detail is started directly with the id and genre extras instead of through a row
        // tap, and setup runs it to the resumed state.
        MusicArticleDetailActivity detail = Robolectric.buildActivity(MusicArticleDetailActivity.class,
                new Intent(app(), MusicArticleDetailActivity.class).putExtra("MusicArticleId", id)
                        .putExtra("MusicGenre", "latest0")).setup().get();

        click(detail, R.id.like_view);
        click(detail, R.id.collect_view);
        assertEquals("1", ((TextView) detail.findViewById(R.id.like_num)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.collect_num)).getText().toString());
        JSONObject info = call("articles/info", form("id", id), null);
        assertEquals(1, info.getInt("upnum"));
        assertEquals(1, info.getInt("collectnum"));

        click(detail, R.id.comment_view);
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.comment_edit)).setText("好听");
        input.findViewById(R.id.comment_send).performClick();
        assertEquals("1", ((TextView) detail.findViewById(R.id.comment_num)).getText().toString());
        JSONObject comments = call("comments/music/list", form("articleid", id, "size", "10", "lastid", "0"), null);
        assertEquals("好听", comments.getJSONArray("array").getJSONObject(0).getString("content"));

        // its own player bar plays this post once the service has listed it
        controller(detail);
        idleFor(100);
        detail.getSupportFragmentManager().findFragmentById(R.id.fragment_playback_controls).getView()
                .findViewById(R.id.play_pause).performClick();
        waitState(detail, PlaybackStateCompat.STATE_PLAYING);
        // The session's media id must be this post's articleid, so the bar played this post rather
        // than another track.
        assertEquals(id, controller(detail).getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
    }

    @Test
    public void collects_listCollectedMusic_longPressUncollects() throws Exception {
        MainActivity main = signUp();
        String song = seedMusic("kept" + newPhone());
        String id = PublishJobsTest.newest("music/latest", "start", "0").getString("articleid");
        // Collected straight through the server, so the collects screen has exactly this track to
        // list.
        call("music/articles/collect", form("articleid", id), null);

        click(main, R.id.main_tab_profile);
        click(main, R.id.profile_collects_music);
        MusicCollectsActivity collects = follow(MusicCollectsActivity.class);
        ListView list = collects.findViewById(R.id.list_view);
        // Long-pressing the row must empty the list, show the cancel-collect toast and bring the
        // server's collectnum back to 0.
        longPress(list, row(collects, song));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(collects.getString(R.string.article_cancelCollect_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, call("articles/info", form("id", id), null).getInt("collectnum"));
    }

    @Test
    public void shareThenPublish_needsALink_thenShowsInTheFeed() throws Exception {
        MainActivity main = signUp();
        MusicPostActivity music = openMusic(main);
        click(music, R.id.right);
        MusicShareActivity share = follow(MusicShareActivity.class);
        click(share, R.id.next);   // nothing typed: stays, says why
        assertEquals("请填写音乐链接或id", ShadowToast.getTextOfLatestToast());
        String name = "shared" + newPhone();
        // With a link typed, next moves on to the publish screen.
        type(share, R.id.et_moment_add_content, "https://music.example.com/" + name + ".mp3");
        click(share, R.id.next);
        MusicPublishActivity publish = follow(MusicPublishActivity.class);
        type(publish, R.id.et_moment_add_content, "分享一首歌");
        // pickPhoto supplies the cover image the publish step uploads.
        pickPhoto(publish);
        click(publish, R.id.next);
        // The publish screen finishes itself after the server accepts the post, and the success
        // toast is checked after that.
        waitUntil(publish::isFinishing);
        assertEquals(publish.getString(R.string.publish_music_success), ShadowToast.getTextOfLatestToast());

        // A freshly opened feed reloads from the server, where the name from the link is expected
        // as the new row's title.
        MusicPostActivity again = openMusic(main);
        assertTrue(row(again, name) >= 0);
        MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem)
                ((ListView) again.findViewById(R.id.list_view)).getAdapter().getItem(row(again, name));
        // A non-null icon Uri shows the uploaded cover reached the feed item.
        assertNotNull(item.getDescription().getIconUri());   // the cover
    }

    /** A client of MusicSimpleService beside the screens (as GroupDetail/MusicDetail bind it), to read its state. */
    static MediaControllerCompat simpleService() {
        // One-element arrays let the callback and the lambda share the browser and the connected
        // flag.
        MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        boolean[] connected = {false};
        // No root hints are passed; connect runs asynchronously, so the flag is polled before the
        // session token is read.
        browser[0] = new MediaBrowserCompat(app(), new ComponentName(app(), MusicSimpleService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected[0] = true;
                    }
                }, null);
        browser[0].connect();
        waitUntil(() -> connected[0]);
        return new MediaControllerCompat(app(), browser[0].getSessionToken());
    }

    static void waitState(MediaControllerCompat controller, int state) {
        // This overload polls the controller it is given, for the separate MusicSimpleService
        // client rather than a screen's controller.
        waitUntil(() -> controller.getPlaybackState().getState() == state);
    }

    @Test
    public void groupMusic_simpleServicePlaysTheRow_detailPlaysLikesCollectsComments() throws Exception {
        signUp();
        // The group name takes newPhone from index 7 on; substring throws if that string is
        // shorter than 7 characters.
        String name = "乐组" + newPhone().substring(7);
        // serverCall's reply wraps its payload in data, which holds the upload url and objname.
        JSONObject icon = GroupJobsTest.serverCall("articles/publish/url", new JSONObject().put("format", "png"))
                .getJSONObject("data");
        HttpURLConnection put = (HttpURLConnection) new URL(icon.getString("url")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(new byte[] {1});
        // getResponseCode completes the PUT, and the status must be 200 before the group is
        // applied for.
        assertEquals(200, put.getResponseCode());
        String groupId = GroupJobsTest.serverCall("group/apply", new JSONObject().put("title", name)
                .put("introduction", "一起听歌的小组，欢迎加入").put("imglist", new JSONArray().put(icon.getString("objname"))))
                .getJSONObject("data").getString("groupId");
        GroupJobsTest.seedPosts(groupId);   // an article, a music post, a video
        GroupDetailActivity group = GroupJobsTest.openGroup(name);
        RecyclerView feed = group.mListView;
        // Reaching row 2 first means all three seeded posts are in the feed before the scan for
        // the music row.
        GroupJobsTest.row(feed, 2);
        int at = 0;
        // Scans view types from position 0; the seeded music post is what ends the loop.
        while (feed.getAdapter().getItemViewType(at) != MultiMediaArticlesAdapter.TYPE_MUSIC) {
            at++;
        }
        // The client is connected before the play tap so that its controller can read the state
        // the row's play causes.
        MediaControllerCompat service = simpleService();

        GroupJobsTest.row(feed, at).findViewById(R.id.moment_music_play).performClick();   // the row's play button
        waitState(service, PlaybackStateCompat.STATE_PLAYING);
        // The expected source is the post's plain URL, with no rewrite through HttpRequests.url.
        assertEquals(DataSource.toDataSource("http://127.0.0.1/song.mp3"), opened.get(opened.size() - 1));

        GroupJobsTest.row(feed, at).performClick();
        MusicDetailActivity detail = follow(MusicDetailActivity.class);
        // Robolectric is not in touch mode, so the list "selects" its header row, and the button reads selected
        detail.findViewById(R.id.play_pause).setSelected(false);
        // Cleared so the wait below sees only what the detail's own play button opens.
        opened.clear();
        click(detail, R.id.play_pause);   // its own player: the same post again, then pause
        waitUntil(() -> !opened.isEmpty());
        waitState(service, PlaybackStateCompat.STATE_PLAYING);
        // A second tap on the same button must pause the service.
        click(detail, R.id.play_pause);
        waitState(service, PlaybackStateCompat.STATE_PAUSED);

        click(detail, R.id.like_view);
        click(detail, R.id.collect_view);
        click(detail, R.id.comment_view);
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.comment_edit)).setText("小组里的好歌");
        input.findViewById(R.id.comment_send).performClick();
        // Idling the main looper lets the posted updates land before the three counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) detail.findViewById(R.id.like_num)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.collect_num)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.comment_num)).getText().toString());
        // The detail carries its post id as an int extra, turned into a string for the server
        // calls.
        String id = String.valueOf(detail.getIntent().getIntExtra("articleId", -1));
        JSONObject info = call("articles/info", form("id", id), null);
        assertEquals(1, info.getInt("upnum"));
        assertEquals(1, info.getInt("collectnum"));
        JSONObject comments = call("comments/music/list", form("articleid", id, "size", "10", "lastid", "0"), null);
        // The comment sent from the group's detail must be listed first for this post on the
        // server.
        assertEquals("小组里的好歌", comments.getJSONArray("array").getJSONObject(0).getString("content"));
    }
}
