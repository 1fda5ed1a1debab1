/*
 * Retrofit service for the points mall: loading its status, buying a commodity by id, and changing
 * the avatar ring by id.
 */
package app.mall.api;

import com.caltato.cozyou.mall.model.CozMallStatusResponse;
import com.caltato.cozyou.network.BaseResponse;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MallApi {
  @POST("v1/user/pointsMall")
  Call<CozMallStatusResponse> getPointsMall();

  /**
   * The ids travel in the URL query, not in the POST body.
   */
  @POST("v1/user/buyCommodity")
  Call<BaseResponse> buyCommodity(@Query("commodity_id") int commodityId);

  @POST("v1/user/changeAvatarRing")
  Call<BaseResponse> changeAvatarRing(@Query("ring_id") int ringId);
}
