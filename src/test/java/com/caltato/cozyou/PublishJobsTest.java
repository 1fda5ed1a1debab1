/*
 * Drives the app's publishing screens under Robolectric against the test server, then reads back
 * what the server stored. Shared helpers fill in the screens: pickPhoto writes a real JPEG and
 * returns it as the photo picker's result, chooseCategory and addTag fill the category dialog and
 * the tag field, and newest reads the first entry of a list endpoint through MatchJobsTest.call.
 * Each test signs up a fresh user, walks a screen to its publish button and waits for the screen
 * to finish. It then compares the toast and the stored record. The preview tests reset the
 * StrictMode VM policy in a finally block, so a death penalty set by the preview cannot end later
 * tests in the same JVM.
 */
package com.caltato.cozyou;

import static com.caltato.cozyou.MatchJobsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.caltato.cozyou.testing.AppTest;
import com.caltato.cozyou.topic.activity.TopicActivity;
import com.caltato.cozyou.topic.activity.TopicDetailActivity;
import com.caltato.cozyou.topic.activity.TopicPostPublishActivity;
import com.caltato.cozyou.topic.activity.TopicPublishActivity;
import com.caltato.cozyou.video.ui.VideoPublishActivity;
import com.caltato.cozyou.video.ui.VideoShareActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import app.net.ArticleFeed;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;

/** Publishing (JOBS 4.1–4.7) from the app's screens, against the server. */
public class PublishJobsTest extends AppTest {

    /** The photo picker's answer: a real picture file of this machine. */
    static void pickPhoto(Activity screen) throws Exception {
        // A real, decodable image is written to disk because the picker result carries only a file
        // path. A 64 by 48 RGB image keeps the file small.
        File picture = File.createTempFile("picked", ".jpg");
        // The file is removed when the JVM exits, not when the test ends, so later steps that
        // upload it still find it.
        picture.deleteOnExit();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Storage and camera access are granted before the click. The assertion below then
        // requires the click to start the picker at once.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ViewGroup photos = screen.findViewById(R.id.snpl_moment_add_photos_1);
        // The last child is the one taken, because that is where the "+" cell sits in this photo
        // row.
        photos.getChildAt(photos.getChildCount() - 1).performClick();   // the "+" cell
        Intent picker = waitForStartedActivity();
        assertEquals(BGAPhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(picture.getPath());
        // The chosen path goes back under the picker's selected-photos extra with RESULT_OK, as
        // the picker itself would return it. The idle below lets the screen handle the result
        // before the caller asserts.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(BGAPhotoPickerActivity.EXTRA_SELECTED_PHOTOS, chosen));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Category dialog: one of cate_1..cate_8, then its confirm button. */
    static void chooseCategory(Activity screen, int radioId) {
        // ShadowDialog.getLatestDialog then returns the category dialog, so no other dialog may
        // open between these two steps.
        click(screen, R.id.cate_draw_down);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(radioId).performClick();
        dialog.findViewById(R.id.publish_cate_button).performClick();
        // Runs the work posted by the confirm button, so the chosen category is applied before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types one tag into the label field and presses add. Each call adds a single tag.
     */
    static void addTag(Activity screen, String tag) {
        type(screen, R.id.publish_label_edit, tag);
        click(screen, R.id.publish_label_add);
    }

    /**
     * Reaches the publish screen through the post tab and its add button. follow returns the
     * PublishActivity that was started.
     */
    static PublishActivity openPublish(MainActivity main) {
        click(main, R.id.main_tab_post);
        click(main, R.id.post_add);
        return follow(PublishActivity.class);
    }

    /** The newest entry of a list endpoint (first page). */
    static JSONObject newest(String path, String... params) throws Exception {
        // Builds the form from name/value pairs, with size fixed at 10. params must have an even
        // length, and a later pair overwrites an earlier one with the same name. For example,
        // newest("topic/articles/latest", "topicId", id, "start", "0") sends size=10, topicId=id
        // and start=0.
        Map<String, String> form = new HashMap<>();
        form.put("size", "10");
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        // An empty array makes getJSONObject(0) throw, so a missing entry fails the test instead
        // of returning null.
        return call(path, form, null).getJSONArray("array").getJSONObject(0);
    }

    /**
     * The publishing screens close themselves once the upload succeeds. Waiting for that lets the
     * server write the record and the success toast appear before the checks run.
     */
    static void waitFinished(Activity screen) {
        waitUntil(screen::isFinishing);
    }

    @Test
    public void publishWithPictureTagsAndCategory_showsInLatestAndMyMoments() throws Exception {
        // Steps through the publish button's checks in order: the category is checked before the
        // tag, and each missing value only raises its toast while the screen stays open.
        MainActivity main = signUp();
        PublishActivity publish = openPublish(main);
        type(publish, R.id.et_moment_add_content, "带图的瞬间");
        pickPhoto(publish);
        // Attaching a photo hides the empty-picture hint.
        assertEquals(View.INVISIBLE, publish.findViewById(R.id.publish_img_hint).getVisibility());
        click(publish, R.id.next);   // no category yet
        assertEquals(publish.getString(R.string.publish_cate_alert), ShadowToast.getTextOfLatestToast());
        chooseCategory(publish, R.id.cate_3);   // 音 = channel 2
        click(publish, R.id.next);   // no tag yet
        assertEquals(publish.getString(R.string.publish_tag_alert), ShadowToast.getTextOfLatestToast());
        addTag(publish, "音乐");
        click(publish, R.id.next);
        waitFinished(publish);
        assertEquals(publish.getString(R.string.publish_success), ShadowToast.getTextOfLatestToast());

        // The first entry of the public latest list, read from the server, is checked for the
        // stored content, channel, image count and tag list.
        JSONObject latest = newest("articles/latest", "start", "0");
        assertEquals("带图的瞬间", latest.getString("content"));
        assertEquals(2, latest.getInt("channel"));
        assertEquals(1, latest.getInt("imgnum"));
        // The tag lists are compared as JSON text, so both the element and the order must match.
        assertEquals(new JSONArray().put("音乐").toString(), latest.getJSONArray("taglist").toString());

        click(main, R.id.main_tab_profile);
        click(main, R.id.profile_moments);
        MyMomentsActivity mine = follow(MyMomentsActivity.class);
        // Position 1 is used because position 0 of this list is its header.
        ArticleFeed.Article mineFirst = MatchJobsTest.row(mine, R.id.id_pulm_lv, 1);
        assertEquals(latest.getString("articleid"), mineFirst.articleId);
        // The image URL shown in My Moments must be the first image the server stored for the
        // post.
        assertEquals(latest.getJSONArray("imglist").getString(0), mineFirst.imgList.get(0));
    }

    @Test
    public void previewThenPublishWithoutPicture_opensMainAndStoresNoPicture() throws Exception {
        MainActivity main = signUp();
        PublishActivity publish = openPublish(main);
        type(publish, R.id.et_moment_add_content, "预览后发布");
        chooseCategory(publish, R.id.cate_5);   // 物 = channel 4
        addTag(publish, "日常");
        // The preview receives the content, category and tag. Publishing from the preview then
        // returns to MainActivity.
        click(publish, R.id.publish_preview);
        PublishPreviewActivity preview = follow(PublishPreviewActivity.class);
        assertEquals("预览后发布", MatchJobsTest.text(preview, R.id.preview_content));
        // With no picture chosen, the preview hides its image view entirely.
        assertEquals(View.GONE, preview.findViewById(R.id.preview_image).getVisibility());

        try {
            click(preview, R.id.next);
            follow(MainActivity.class);
        } finally {
            // the preview sets a process-wide VmPolicy with penaltyDeath; later tests of this JVM leave discarded apps
            // (and their databases) to the finalizer, which must not end the test JVM
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        // The preview closes itself after handing the post to the server.
        assertTrue(preview.isFinishing());
        JSONObject post = newest("articles/latest", "start", "0");
        assertEquals("预览后发布", post.getString("content"));
        assertEquals(4, post.getInt("channel"));   // the category survives the hand-over to the preview
        assertEquals(0, post.getInt("imgnum"));      // imglist [""]: no picture stored
        assertEquals(0, post.getJSONArray("imglist").length());
        assertEquals("日常", post.getJSONArray("taglist").getString(0));
    }

    @Test
    public void createTopic_rulesThenListed_thenPostInsideIt() throws Exception {
        // Tries each rule of the topic form in turn, then creates a valid topic and posts into it
        // twice: once directly and once through the preview.
        MainActivity main = signUp();
        TopicActivity square = TopicJobsTest.openSquare(main);
        click(square, R.id.topic_add);
        // A dialog is confirmed before the topic creation screen opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TopicPublishActivity create = follow(TopicPublishActivity.class);

        click(create, R.id.next);
        assertEquals("话题标题不能为空", ShadowToast.getTextOfLatestToast());
        // Builds 37 copies of one character, one over the 36-character title limit. Replacing '\0'
        // fills the zero-initialised char array.
        type(create, R.id.topic_title_editor, new String(new char[37]).replace('\0', '长'));
        click(create, R.id.next);
        assertEquals("字数不能超过36字", ShadowToast.getTextOfLatestToast());
        // newPhone makes the title unique, so the newest-topic check cannot match a topic left by
        // another test.
        String title = "话题" + newPhone();
        type(create, R.id.topic_title_editor, title);
        // 241 characters is one over the 240-character introduction limit.
        type(create, R.id.topic_info_editor, new String(new char[241]).replace('\0', '介'));
        click(create, R.id.next);
        assertEquals("话题简介不能超过240字", ShadowToast.getTextOfLatestToast());
        type(create, R.id.topic_info_editor, "一起聊聊");
        click(create, R.id.next);
        waitFinished(create);
        assertEquals(create.getString(R.string.topic_publish_success), ShadowToast.getTextOfLatestToast());
        // The newest topic on the server must carry the title and introduction that were typed.
        JSONObject topic = newest("topic/latest", "start", "0");
        assertEquals(title, topic.getString("title"));
        assertEquals("一起聊聊", topic.getString("introduction"));

        // The first row of the latest-topics tab opens the detail screen of the topic just
        // created.
        TopicDetailActivity detail = TopicJobsTest.openFirstRow(TopicJobsTest.openSquare(main), R.id.topic_latest_fragment);
        click(detail, R.id.topic_post_add);
        TopicPostPublishActivity post = follow(TopicPostPublishActivity.class);
        type(post, R.id.et_moment_add_content, "话题里的新帖");
        chooseCategory(post, R.id.cate_1);
        addTag(post, "话题");
        click(post, R.id.next);
        waitFinished(post);
        // The topicId of the new topic limits the list to the posts inside it.
        JSONObject inTopic = newest("topic/articles/latest", "topicId", topic.getString("topicId"), "start", "0");
        assertEquals("话题里的新帖", inTopic.getString("content"));
        // The server attaches the topic's title to each post listed inside it.
        assertEquals(title, inTopic.getString("topic_title"));

        // or through the preview: the post still lands in the topic
        click(detail, R.id.topic_post_add);
        post = follow(TopicPostPublishActivity.class);
        type(post, R.id.et_moment_add_content, "预览过的话题帖");
        chooseCategory(post, R.id.cate_1);
        addTag(post, "话题");
        click(post, R.id.publish_preview);
        PublishPreviewActivity preview = follow(PublishPreviewActivity.class);
        try {
            click(preview, R.id.next);
            follow(MainActivity.class);
        } finally {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);   // as in previewThenPublishWithoutPicture
        }
        inTopic = newest("topic/articles/latest", "topicId", topic.getString("topicId"), "start", "0");
        assertEquals("预览过的话题帖", inTopic.getString("content"));
    }

    @Test
    public void diaryWrittenWithPicture_listedPrivately_thenDeletedOnLongPress() throws Exception {
        // Covers the private diary: it starts empty, gains one entry with a picture, and is empty
        // again after a long-press delete.
        MainActivity main = signUp();
        click(main, R.id.main_tab_profile);
        click(main, R.id.profile_diary);
        // A dialog is confirmed before the diary screen opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DiaryActivity empty = follow(DiaryActivity.class);
        // zeroView is the empty-state view, shown while the user has no diary entries.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.zeroView).getVisibility());

        click(empty, R.id.right);
        PublishDiaryActivity write = follow(PublishDiaryActivity.class);
        type(write, R.id.diary_add_content, "今天的日记");
        pickPhoto(write);
        addTag(write, "心情");
        click(write, R.id.next);
        // Saving a diary entry returns to DiaryActivity instead of closing into the profile.
        DiaryActivity diary = follow(DiaryActivity.class);
        assertEquals(write.getString(R.string.publish_diary_success), ShadowToast.getTextOfLatestToast());
        ListView list = diary.findViewById(R.id.diary_listview);
        // The diary list has no header wrapper here, so item 0 is the new entry.
        ArticleFeed.Article entry = (ArticleFeed.Article) list.getAdapter().getItem(0);
        assertEquals("今天的日记", entry.content);
        assertEquals(1, entry.imgNum);
        // Diary entries are private, so the newest public post must not be this entry.
        assertTrue(!"今天的日记".equals(newest("articles/latest", "start", "0").getString("content")));

        // The long-click listener is called directly with a null view at position 0. The confirm
        // and idle below then run the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(diary.getString(R.string.article_deleteDiary_success), ShadowToast.getTextOfLatestToast());
        // rows unwraps any header adapter, so the count is of diary rows only.
        assertEquals(0, SocialJobsTest.rows(list).getCount());
        // Reopening the diary reloads it from the server and confirms that the delete was stored.
        click(main, R.id.profile_diary);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, follow(DiaryActivity.class).findViewById(R.id.zeroView).getVisibility());
    }

    @Test
    public void shareVideoLink_checkedThenPublishedWithCover_showsInVideoList() throws Exception {
        // Covers sharing a video link: the link is checked first, then the video is published with
        // a cover picture.
        signUp();
        VideoShareActivity share = launch(VideoShareActivity.class);
        type(share, R.id.et_moment_add_content, "abcd");
        click(share, R.id.next);
        // Four characters are refused, because the link field needs at least five.
        assertEquals("请输入5个以上的字符", ShadowToast.getTextOfLatestToast());
        // newPhone makes the link unique, so the server's latest video must be this one.
        String link = "https://video.example.com/v/" + newPhone();
        type(share, R.id.et_moment_add_content, link);
        click(share, R.id.next);
        VideoPublishActivity publish = follow(VideoPublishActivity.class);
        // The link check hands the publish screen a positive videoid as an intent extra.
        assertTrue(publish.getIntent().getIntExtra("videoid", -1) > 0);
        type(publish, R.id.et_moment_add_content, "好看的视频");
        pickPhoto(publish);
        click(publish, R.id.next);
        waitFinished(publish);
        assertEquals(publish.getString(R.string.publish_video_success), ShadowToast.getTextOfLatestToast());
        JSONObject video = newest("video/latest", "start", "0");
        // The server keeps the shared link in the video's mp3_url field.
        assertEquals(link, video.getString("mp3_url"));
        assertEquals("好看的视频", video.getString("content"));
        assertEquals(1, video.getInt("imgnum"));
    }
}
