/*
 * Retrofit declarations for the group feed's like, favourite, feature and delete actions on
 * articles, music and videos. Every call is a POST that sends its arguments as URL query
 * parameters and returns a BaseResponse.
 */
package app.core.base.media.api;

import com.caltato.cozyou.network.BaseResponse;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 小组信息流里文章、音乐、视频的点赞、收藏、加精和删除。
 * like*: type 1 = article, class 1 = like / 2 = unlike (as articles/up).
 */
public interface MultiMediaService {
    @POST("v1/articles/up")
    Call<BaseResponse> likeArticle(@Query("targetid") String targetId, @Query("type") String type, @Query("class") String likeClass);

    @POST("v1/video/articles/up")
    Call<BaseResponse> likeVideo(@Query("targetid") String targetId, @Query("type") String type, @Query("class") String likeClass);

    @POST("v1/music/articles/up")
    Call<BaseResponse> likeMusic(@Query("targetid") String targetId, @Query("type") String type, @Query("class") String likeClass);

    @POST("v1/articles/collect")
    Call<BaseResponse> collectArticle(@Query("articleid") String articleId);

    @POST("v1/articles/cancelcollect")
    Call<BaseResponse> cancelCollectArticle(@Query("articleid") String articleId);

    @POST("v1/video/articles/collect")
    Call<BaseResponse> collectVideo(@Query("articleid") String articleId);

    @POST("v1/video/articles/cancelcollect")
    Call<BaseResponse> cancelCollectVideo(@Query("articleid") String articleId);

    @POST("v1/music/articles/collect")
    Call<BaseResponse> collectMusic(@Query("articleid") String articleId);

    @POST("v1/music/articles/cancelcollect")
    Call<BaseResponse> cancelCollectMusic(@Query("articleid") String articleId);

    @POST("v1/group/article/delete")
    Call<BaseResponse> deleteArticle(@Query("articleid") String articleId, @Query("mediaType") int mediaType);

    /** type 1 = feature, 2 = unfeature */
    @POST("v1/group/article/top")
    Call<BaseResponse> setTop(@Query("articleid") String articleId, @Query("mediaType") int mediaType, @Query("type") int type);
}
