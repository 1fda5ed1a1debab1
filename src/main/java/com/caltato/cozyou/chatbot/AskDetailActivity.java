/*
 * Shows one past question with its answer and time, all read from the launching Intent's extras,
 * and lets the user re-request an answer or share the pair. The retry button calls retryAsk with
 * the question id. A 200 reply replaces the shown answer and sets answered, and askCancel then
 * returns the new answer and the card position as RESULT_OK so the caller can patch its list. The
 * share button forwards question, answer and time to ChatbotShareActivity.
 */
package com.caltato.cozyou.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltato.cozyou.R;
import com.caltato.cozyou.chatbot.model.AskResponse;
import com.caltato.cozyou.network.ApiClient;

import app.core.common.base.LoadingDialog;
import app.core.common.base.api.ChatApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AskDetailActivity extends Activity {
    /**
     * ChatMainActivity.onActivityResult checks for this request code before reading the position
     * and answer extras this screen returns.
     */
    public final static int REQUEST_CODE = 1;
    @BindView(R.id.ask_question)
    public TextView qView;
    @BindView(R.id.ask_answer)
    public TextView aView;
    @BindView(R.id.ask_time)
    public TextView timeView;
    @BindView(R.id.ask_retry)
    public Button retryBtn;
    private ChatApi chatService;
    private LoadingDialog loadingDialog = new LoadingDialog();

    private String time ="";
    private String question="";
    private String answer="";
    /**
     * The default of -1 stands when the launching Intent lacks the extra.
     */
    private int questionId = -1;
    private boolean showRetry = false;
    /**
     * Position is only echoed back in the result, and ChatMainActivity ignores a -1.
     */
    private int position = -1;
    /**
     * Set only by a successful retry; without it askCancel finishes with no result, so the
     * caller's card stays unchanged.
     */
    private boolean answered = false;

    @Override
    public void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        setContentView(R.layout.chat_detail_layout);
        chatService = ApiClient.getClient().create(ChatApi.class);
        // Binding must follow setContentView, since the views are looked up in the inflated
        // layout; done earlier, qView and the rest would stay null.
        ButterKnife.bind(this);
        questionId = getIntent().getIntExtra("id",-1);
        position = getIntent().getIntExtra("position",-1);
        time = getIntent().getStringExtra("time");
        question = getIntent().getStringExtra("q");
        answer = getIntent().getStringExtra("a");
        showRetry = getIntent().getBooleanExtra("showRetry",false);

        qView.setText(question);
        aView.setText(answer);
        timeView.setText(time);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        retryBtn.setVisibility(showRetry?View.VISIBLE:View.INVISIBLE);
        retryBtn.setOnClickListener((view -> requestAnswer(view)));


    }
    private void requestAnswer(View view){
        // The dialog is dismissed in both callbacks, so it also closes on failure.
        loadingDialog.show(this, "小C正在组织语言，请稍后...");
        // A failed or non-200 reply leaves the answer text and the retry button as they were.
        chatService.retryAsk(questionId).enqueue(new Callback<AskResponse>() {
            @Override
            public void onFailure(Call<AskResponse> call, Throwable t) {
                loadingDialog.getDialog().dismiss();
            }

            @Override
            public void onResponse(Call<AskResponse> call,
                          Response<AskResponse> response) {
                if (response.body() != null && response.body().getStatusCode() == 200) {
                    aView.setText(response.body().getAnswer());
                    // The new answer is also kept in the field so that askCancel and share send it
                    // rather than the text from the Intent.
                    answer = response.body().getAnswer();
                    answered = true;
                    retryBtn.setVisibility(View.INVISIBLE);
                }
                loadingDialog.getDialog().dismiss();
            }
        });
    }

    @OnClick(R.id.ask_cancel)
    public void askCancel(){
        // A screen closed without a successful retry sets no result, so the caller receives no
        // data Intent.
        if(answered){
            Intent data = new Intent();
            data.putExtra("position",position);
            data.putExtra("a",answer);
            setResult(RESULT_OK,data);
        }

        this.finish();
    }
    @OnClick(R.id.ask_share)
    public void share(){
        // Sends the current answer field, which is the retried one if a retry succeeded.
        Intent intent = new Intent(this,ChatbotShareActivity.class);
        intent.putExtra("question",question);
        intent.putExtra("answer",answer);
        intent.putExtra("time",time);
        startActivity(intent);
    }

}
