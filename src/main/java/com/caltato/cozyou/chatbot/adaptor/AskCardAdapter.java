/*
 * Turns a list of AskCardModel question-and-answer records into RecyclerView cards. Each card
 * shows the question, answer and formatted time, a retry icon unless status is 1, and a share
 * icon. Tapping the card opens AskDetailActivity for a result, retry fetches an answer through
 * ChatApi and refreshes that item, and share launches ChatbotShareActivity with the card's text.
 * The list is held by reference, so the caller's changes appear after the matching notify call.
 */
package com.caltato.cozyou.chatbot.adaptor;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.caltato.cozyou.R;
import com.caltato.cozyou.chatbot.AskDetailActivity;
import com.caltato.cozyou.chatbot.ChatbotShareActivity;
import com.caltato.cozyou.chatbot.model.AskCardModel;
import com.caltato.cozyou.chatbot.model.AskResponse;
import com.caltato.cozyou.common.ui.AlignTextView.AlignTextView;
import com.caltato.cozyou.network.ApiClient;

import app.core.common.base.LoadingDialog;
import app.core.common.base.api.ChatApi;

import java.sql.Timestamp;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AskCardAdapter extends RecyclerView.Adapter<AskCardAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.share_image) public ImageView shareView;

        @BindView(R.id.refresh_image) public ImageView retryView;

        @BindView(R.id.chat_question) public TextView questionView;

        @BindView(R.id.chat_time) public TextView timeView;

        @BindView(R.id.chat_answer) public AlignTextView answerView;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    private static final String TAG = "AskCardAdapter";

    private ArrayList<AskCardModel> models;

    private View rootView;

    private Activity activity;

    private ChatApi apiService;

    /**
     * One loading dialog shared by every retry request; getLoadingDialog exposes it outside the
     * adapter.
     */
    private LoadingDialog loadingDialog = new LoadingDialog();

    public AskCardAdapter(ArrayList<AskCardModel> models, Activity activity) {
        this.models = models;
        this.activity = activity;
        this.apiService = ApiClient.getClient().create(ChatApi.class);
    }

    /**
     * Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
     * IllegalArgumentException on anything else. The parsed epoch milliseconds are then formatted
     * by TimeUtil.
     */
    private String formatTime(String timeText) {
        Timestamp time = Timestamp.valueOf(timeText);
        return TimeUtil.getTimeShowString(time.getTime(), true);
    }

    /**
     * Shows the dialog, then fetches an answer for the model id asynchronously. Only a non-null
     * body with status code 200 sets status 1 and stores the answer. The dialog is dismissed in
     * both callbacks, and position is the index captured at bind time.
     */
    private void requestAnswer(final AskCardModel model, final int position, final View v) {
        loadingDialog.show(activity, "正在请求小C的回答，请稍后...");
        apiService.getAnswer(model.getId())
            .enqueue(new Callback<AskResponse>() {
                @Override
                public void onResponse(Call<AskResponse> call, Response<AskResponse> response) {
                    AskResponse res = response.body();
                    if (res != null && res.getStatusCode() == 200) {
                        model.setStatus(1);
                        model.setA(res.getAnswer());
                        notifyItemChanged(position);
                    }
                    loadingDialog.getDialog().dismiss();
                }

                @Override
                public void onFailure(Call<AskResponse> call, Throwable t) {
                    loadingDialog.getDialog().dismiss();
                }
            });
    }

    private void onShareClicked(final AskCardModel model, final View v) {
        shareCard(model);
    }

    private void openDetail(final ViewHolder holder, final View v) {
        // The live adapter position is read at click time because holders are reused; NO_POSITION
        // aborts the tap.
        int mPosition = holder.getBindingAdapterPosition();
        if (mPosition == RecyclerView.NO_POSITION) return;
        AskCardModel model = models.get(mPosition);
        Intent i = new Intent(activity, AskDetailActivity.class);
        i.putExtra("id", model.getId());
        i.putExtra("time", formatTime(model.getTime().getDate()));
        i.putExtra("q", model.getQ());
        i.putExtra("a", model.getA());
        // showRetry follows the same status rule as the card's retry icon, and the detail screen
        // is started for a result with request code 1.
        i.putExtra("showRetry", model.getStatus() != 1);
        i.putExtra("position", mPosition);
        activity.startActivityForResult(i, 1);
    }

    private void shareCard(final AskCardModel model) {
        // Sends the three extras that ChatbotShareActivity.initData reads, with the time already
        // formatted.
        Intent i = new Intent(activity, ChatbotShareActivity.class);
        i.putExtra("question", model.getQ());
        i.putExtra("answer", model.getA());
        i.putExtra("time", formatTime(model.getTime().getDate()));
        activity.startActivity(i);

        LayoutInflater mLayoutInflater = LayoutInflater.from(activity);
        final View cardView = mLayoutInflater.inflate(R.layout.ask_share_layout, null);
        final TextView qustionTextView = (TextView) cardView.findViewById(R.id.ask_question);
        final TextView answerTextView = (TextView) cardView.findViewById(R.id.ask_answer);
        final TextView timeTextView = (TextView) cardView.findViewById(R.id.ask_time);

        qustionTextView.setText(model.getQ());
        answerTextView.setText(model.getA());
        timeTextView.setText(formatTime(model.getTime().getDate()));
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final AskCardAdapter.ViewHolder holder, final int position) {
        final AskCardModel model = models.get(position);
        // INVISIBLE keeps the icon's space, so answered and unanswered cards lay out alike.
        holder.retryView.setVisibility(model.getStatus() == 1 ? View.INVISIBLE : View.VISIBLE);
        // Listeners are reset on every bind, so a recycled holder acts on its current model.
        holder.retryView.setOnClickListener(v -> requestAnswer(model, position, v));
        holder.shareView.setOnClickListener(v -> onShareClicked(model, v));
        holder.questionView.setText(model.getQ());
        holder.answerView.setText(model.getA());
        holder.timeView.setText(formatTime(model.getTime().getDate()));
    }

    @NonNull
    @Override
    public AskCardAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // rootView is overwritten by each new holder, so it refers only to the last inflated card.
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ask_card_layout, parent, false);
        final ViewHolder vh = new ViewHolder(rootView);
        // Set once per holder; openDetail resolves the model when the click happens.
        rootView.setOnClickListener(v -> openDetail(vh, v));
        return vh;
    }

    public static LoadingDialog getLoadingDialog(AskCardAdapter adapter) {
        return adapter.loadingDialog;
    }
}
