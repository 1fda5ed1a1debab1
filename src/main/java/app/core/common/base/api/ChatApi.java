/*
 * Retrofit declarations for the chat assistant. ask sends a JSON body, while the card, answer and
 * retry calls send integers as query parameters on a POST.
 */
package app.core.common.base.api;

import com.caltato.cozyou.chatbot.model.AskCardResponse;
import com.caltato.cozyou.chatbot.model.AskResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 小C问答接口
 */
public interface ChatApi {
    /** body: {"data":{"question":...}} */
    @POST("v1/chat/ask")
    Call<AskResponse> ask(@Body RequestBody body);

    /**
     * Cards are requested page by page, using lastId and size query values.
     */
    @POST("v1/chat/cards")
    Call<AskCardResponse> getAskCards(@Query("lastId") int lastId, @Query("size") int size);

    @POST("v1/chat/answer")
    Call<AskResponse> getAnswer(@Query("id") int id);

    @POST("v1/chat/retry")
    Call<AskResponse> retryAsk(@Query("id") int id);
}
