/*
 * Response body for a page of question cards. Under data it carries the card list and a length
 * count, on top of the shared BaseResponse fields.
 */
package com.caltato.cozyou.chatbot.model;

import com.caltato.cozyou.network.BaseResponse;

import java.util.List;

/**
 * getAskCards 的返回：data {length, array}
 */
public class AskCardResponse extends BaseResponse {
    private Page data;

    public Page getData() {
        return data;
    }

    public static class Page {
        /**
         * length comes from the server and is not checked against the size of array.
         */
        private int length;
        private List<AskCardModel> array;

        public int getLength() {
            return length;
        }

        public List<AskCardModel> getArray() {
            return array;
        }
    }
}
