/*
 * Plain holder for the payment parameters the server returns after an order is placed; callers
 * read the fields one by one.
 */
package app.shared.core.pay.wechat.model;

/**
 * 服务器下单后返回的微信支付参数，拷贝进 PayReq。
 */
public class PayOrder {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timestamp;
    public String sign;
}
