package com.caltato.cozyou.chatbot.model;

import com.caltato.cozyou.network.BaseResponse;

/**
 * ask / getAnswer / retryAsk 的返回：answer，data {id, answer}
 */
public class AskResponse extends BaseResponse {
    private String answer;
    private Answer data;

    public String getAnswer() {
        return answer;
    }

    public Answer getData() {
        return data;
    }

    public static class Answer {
        private int id;
        private String answer;

        public int getId() {
            return id;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
