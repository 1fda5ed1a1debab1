/*
 * Screen where the user types a question and gets an answer from the ask endpoint, with buttons to
 * open the history list and to share the exchange. go2Ask wraps the trimmed text in a JSON body
 * and shows a loading dialog; on a 200 reply it reveals the answer area with the reply text. share
 * reads whatever the two text views currently hold, so it also works before any answer arrives.
 * Tapping the root layout hides the soft keyboard.
 */
package com.caltato.cozyou.chatbot;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltato.cozyou.R;
import com.caltato.cozyou.chatbot.model.AskResponse;
import com.caltato.cozyou.network.ApiClient;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import app.common.ToastUtil;
import app.core.common.base.LoadingDialog;
import app.core.common.base.api.ChatApi;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatPublishMainActivity extends AppCompatActivity {
    private static final String TAG = ChatPublishMainActivity.class
            .getSimpleName();

    @BindView(R.id.root_layout)
    public LinearLayout viewRoot;
    @BindView(R.id.ask_question)
    public EditText questionView;
    @BindView(R.id.chat_answer_root)
    public LinearLayout answerRoot;
    @BindView(R.id.ask_answer)
    public TextView answerView;
    private LoadingDialog loadingDialog = new LoadingDialog();
    private ChatApi chatService;

    private void initView() {
        setContentView(R.layout.chat_publish_layout);
        ButterKnife.bind(this);
        setCustomActionBar();
        // Taps on the background reach the root layout, which hides the keyboard of whichever view
        // has focus.
        viewRoot.setOnClickListener(view -> hideKeyboard(view));

    }

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT > 19) {
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f)
                    .init();
        }
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("ChatBot");
        ((ImageView) findViewById(R.id.left))
                .setOnClickListener((View v) -> onBackClicked(v));
    }

    @Override
    public void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        chatService = ApiClient.getClient().create(ChatApi.class);
        initView();
    }

    private void hideKeyboard(View v) {
        // Only API 23 and up hide the keyboard here; on older versions the tap does nothing.
        if (Build.VERSION.SDK_INT >= 23) {
            // 隐藏软键盘
            View view = this.getCurrentFocus();
            // With no focused view there is no window token to hide against, so nothing is done.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) this
                        .getSystemService(this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    @OnClick(R.id.ask_2_ask)
    public void go2Ask(){
        String question = questionView.getText().toString().trim();
        // Whitespace-only input trims to empty and is rejected before any dialog or request.
        if(question.isEmpty()){
            ToastUtil.showToast(this,"请输入您的问题～");
            return;
        }
        try {
            // The body has the form {"data":{"question":...}}; input "  hi " is sent as
            // {"data":{"question":"hi"}}.
            JSONObject data = new JSONObject();
            data.put("question",question);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data",data);
            // The dialog is shown only once the JSON is built, and each callback dismisses it.
            loadingDialog.show(this, "小C正在组织语言，请稍后...");
            chatService.ask(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonObject.toString())).enqueue(new Callback<AskResponse>(){

                @Override
                public void onFailure(Call<AskResponse> call, Throwable t) {
                    loadingDialog.getDialog().dismiss();
                }

                @Override
                public void onResponse(Call<AskResponse> call, Response<AskResponse> response) {
                    // A null body or a non-200 status just closes the dialog; the answer area
                    // keeps its previous state.
                    if(response.body() != null && response.body().getStatusCode()==200){
                        answerRoot.setVisibility(View.VISIBLE);
                        answerView.setText(response.body().getAnswer());
                    }
                    loadingDialog.getDialog().dismiss();
                }
            });
        }catch (JSONException e){
            // A JSON failure is logged and no request is sent.
            e.printStackTrace();
            loadingDialog.getDialog().dismiss();
        }
    }

    @OnClick(R.id.chat_history)
    public void go2history(){
        Intent intent = new Intent(this,ChatMainActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.chat_share)
    public void share(){
        Intent intent = new Intent(this,ChatbotShareActivity.class);
        intent.putExtra("question",questionView.getText().toString().trim());
        // The answer is read from the view, so before the first answer it is whatever the view
        // holds, possibly empty.
        intent.putExtra("answer",answerView.getText().toString().trim());
        // The time is the moment of sharing, in the device's default time zone, with 24-hour
        // hours.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        intent.putExtra("time",sdf.format(new Date()));
        startActivity(intent);
    }
}
