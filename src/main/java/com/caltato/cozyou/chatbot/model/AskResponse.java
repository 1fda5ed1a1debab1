/*
 * Response body that adds a single answer string to the shared BaseResponse fields.
 */
package com.caltato.cozyou.chatbot.model;

import com.caltato.cozyou.network.BaseResponse;

/**
 * ask / getAnswer / retryAsk 的返回：answer
 */
public class AskResponse extends BaseResponse {
    private String answer;

    public String getAnswer() {
        return answer;
    }
}
