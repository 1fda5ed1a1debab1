/*
 * Drives the chat-bot screens through the app under Robolectric. Each test signs up, then works
 * the ask screen, the history list, a card's detail and the share screen, and checks what they
 * show against the server's answers. The static helpers row, text and ask are shared by all tests.
 * ask blocks until the loading dialog closes, so its answer is current. row forces a layout so a
 * view holder exists for a position. Order inside each test matters: a question must be asked
 * before history, detail or share has a card to show.
 */
package com.caltato.cozyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltato.cozyou.chatbot.AskDetailActivity;
import com.caltato.cozyou.chatbot.ChatMainActivity;
import com.caltato.cozyou.chatbot.ChatPublishMainActivity;
import com.caltato.cozyou.chatbot.ChatbotShareActivity;
import com.caltato.cozyou.testing.AppTest;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat bot 小C (JOBS.md 12.1–12.4), signed in through the app, against the replacement server. */
public class ChatbotJobsTest extends AppTest {

    /**
     * Waits until the adapter holds more than i items, then measures and lays the list out at a
     * fixed 720 by 8000 size. Without a layout pass, findViewHolderForAdapterPosition has no bound
     * holder to return, and the itemView read would fail.
     */
    static View row(RecyclerView list, int i) {
        waitUntil(() -> list.getAdapter().getItemCount() > i);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 8000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Casts whatever the id finds to TextView, so the id must name a text view inside root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types the question, taps "提问" and waits until the loading dialog is gone; returns the answer shown. */
    static String ask(ChatPublishMainActivity screen, String question) {
        type(screen, R.id.ask_question, question);
        click(screen, R.id.ask_2_ask);
        // The latest dialog is the loading dialog opened by the tap. Once it stops showing, the
        // request is done, so answerView holds this question's answer and not the previous one.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen.answerView.getText().toString();
    }

    /** 12.1: the answer is made from the question; an empty question is refused with the code's toast. */
    @Test
    public void ask_answerShown_emptyQuestionRefused() throws Exception {
        signUp();
        ChatPublishMainActivity screen = launch(ChatPublishMainActivity.class);
        // A whitespace-only question counts as empty: the toast appears, no dialog is ever created
        // and the answer area stays GONE.
        type(screen, R.id.ask_question, "   ");
        click(screen, R.id.ask_2_ask);
        assertEquals("请输入您的问题～", ShadowToast.getTextOfLatestToast());
        // Null holds because no dialog has been shown yet in this test; the refusal happens before
        // any loading dialog would open.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, screen.answerRoot.getVisibility());

        String a1 = ask(screen, "为什么天空是蓝色的？");
        assertEquals(View.VISIBLE, screen.answerRoot.getVisibility());
        // The answer is passed as the assertion message, so a failing check prints what was
        // actually shown.
        assertTrue(a1, a1.contains("天空是蓝色的"));
        String a2 = ask(screen, "怎么学好英语");
        assertTrue(a2, a2.contains("学好英语"));
    }

    /** 12.2: history newest first, the next page after the last id on scrolling; an unanswered card fetches its answer. */
    @Test
    public void history_pagedByLastId_unansweredCardFetchesAnswer() throws Exception {
        signUp();
        ChatPublishMainActivity screen = launch(ChatPublishMainActivity.class);
        // Asked first, so after the ten questions below it is the oldest card and falls off the
        // first history page.
        ask(screen, "今天天气不错");   // not read as a question: the card stays unanswered
        assertEquals(View.GONE, screen.answerRoot.getVisibility());
        // Ten answered questions fill the first page of ten rows, pushing the unanswered card to
        // the next page.
        for (int i = 1; i <= 10; i++) ask(screen, "问题" + i + "是什么？");

        click(screen, R.id.chat_history);
        ChatMainActivity history = follow(ChatMainActivity.class);
        RecyclerView list = history.mListView;
        waitUntil(() -> list.getAdapter().getItemCount() >= 10);
        // Newest first: question 10 is at row 0, and since it was answered its refresh image is
        // hidden.
        assertEquals("问题10是什么？", text(row(list, 0), R.id.chat_question));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.refresh_image).getVisibility());
        // Bringing row 9 into view and then scrolling one more pixel reaches the list's end and
        // makes it ask for the page after the last id shown.
        list.scrollToPosition(9);
        row(list, 9);
        list.scrollBy(0, 1);
        // Exactly 11 rows shows the second page added only the one remaining card, with no
        // repeats.
        waitUntil(() -> list.getAdapter().getItemCount() == 11);

        View last = row(list, 10);
        assertEquals("今天天气不错", text(last, R.id.chat_question));
        assertEquals("", text(last, R.id.chat_answer));
        assertEquals(View.VISIBLE, last.findViewById(R.id.refresh_image).getVisibility());
        last.findViewById(R.id.refresh_image).performClick();
        // row is re-read on every poll because the adapter rebinds position 10 once the fetched
        // answer arrives.
        waitUntil(() -> text(row(list, 10), R.id.chat_answer).contains("今天天气不错"));
        assertEquals(View.INVISIBLE, row(list, 10).findViewById(R.id.refresh_image).getVisibility());
    }

    /** 12.3: a card's detail; retry asks again and hands back the new answer with the card's position. */
    @Test
    public void detail_retryReturnsNewAnswerWithPosition() throws Exception {
        signUp();
        ChatPublishMainActivity screen = launch(ChatPublishMainActivity.class);
        ask(screen, "我今天有点累");
        ChatMainActivity history = launch(ChatMainActivity.class);
        RecyclerView list = history.mListView;
        row(list, 0).performClick();
        AskDetailActivity detail = follow(AskDetailActivity.class);
        assertEquals("我今天有点累", detail.qView.getText().toString());
        // Retry shows because this card has no answer yet; the end of the test checks that an
        // answered card hides it.
        assertEquals(View.VISIBLE, detail.retryBtn.getVisibility());
        click(detail, R.id.ask_retry);
        waitUntil(() -> detail.aView.getText().toString().contains("我今天有点累"));
        assertEquals(View.INVISIBLE, detail.retryBtn.getVisibility());
        String first = detail.aView.getText().toString();

        click(detail, R.id.ask_cancel);
        assertTrue(detail.isFinishing());
        // The result carries the card's position and the new answer under "a". Handing it to the
        // history screen with receiveResult is what updates row 0 in place.
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(0, result.getIntExtra("position", -1));
        assertEquals(first, result.getStringExtra("a"));
        shadowOf(history).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), result);
        assertEquals(first, text(row(list, 0), R.id.chat_answer));

        // the card is answered now: its detail offers no retry
        row(list, 0).performClick();
        AskDetailActivity again = follow(AskDetailActivity.class);
        assertEquals(first, again.aView.getText().toString());
        assertEquals(View.INVISIBLE, again.retryBtn.getVisibility());
    }

    /** 12.4: the Q&A card is drawn and shared through the share stand-in; a visitor gets the "go register" dialog. */
    @Test
    public void share_cardShared_visitorToldToRegister() throws Exception {
        signUp();
        ChatPublishMainActivity screen = launch(ChatPublishMainActivity.class);
        String answer = ask(screen, "如何早睡早起");
        click(screen, R.id.chat_share);
        ChatbotShareActivity share = follow(ChatbotShareActivity.class);
        assertEquals("如何早睡早起", ((TextView) share.findViewById(R.id.ask_question)).getText().toString());
        assertEquals(answer, ((TextView) share.findViewById(R.id.ask_answer)).getText().toString());
        // lastShared is static, so it is cleared first; any value afterwards can only come from
        // this tap.
        ShareAction.lastShared = null;
        click(share, R.id.wx_func_panel);
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.lastShared.getPlatform());
        assertNotNull(ShareAction.lastShared.getMedia());
        assertNotNull(share.shareBitmap);

        // a visitor (tourist login on the register screen)
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RegisterActivity register = launch(RegisterActivity.class);
        click(register, R.id.next);
        follow(MainActivity.class);
        ChatbotShareActivity visitorShare = launch(ChatbotShareActivity.class);
        ShareAction.lastShared = null;
        click(visitorShare, R.id.qq_func_panel);
        // Still null: the visitor's tap never reached the share call and only raised the dialog
        // below.
        assertNull(ShareAction.lastShared);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(visitorShare.getString(R.string.error_visitor_general), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(RegisterActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }
}
