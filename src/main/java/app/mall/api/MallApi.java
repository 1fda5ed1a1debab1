package app.mall.api;

import com.caltato.cozyou.mall.model.CozMallStatusResponse;
import com.caltato.cozyou.network.BaseResponse;

import p.b_2;
import p.y.o_2;
import p.y.t;

/**
 * Paths carry no host or leading slash; ids are sent under the annotated names.
 */
public interface MallApi {
  @o_2("v1/user/pointsMall")
  b_2<CozMallStatusResponse> getPointsMall();

  @o_2("v1/user/buyCommodity")
  b_2<BaseResponse> buyCommodity(@t("commodity_id") int commodityId);

  @o_2("v1/user/changeAvatarRing")
  b_2<BaseResponse> changeAvatarRing(@t("ring_id") int ringId);
}
