/*
 * Wraps the key-value map returned by a payment call and extracts its status code. parse must run
 * before getResultStatus, which returns null until then.
 */
package app.shared.core.pay.alipay.result;

import java.util.Map;

/**
 * 支付宝 payV2 返回结果的封装：resultStatus 为 "9000" 时支付成功。
 */
public class PayResult {
    private final Map<String, String> rawResult;
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        // A null map leaves the status null.
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
