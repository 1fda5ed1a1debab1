/*
 * Gson model for the latest-articles reply: the inherited status_code and msg plus a data object
 * whose array holds the articles.
 */
package com.caltato.cozyou.group.model;

import com.caltato.cozyou.multimedia.model.MultiMediaArticle;
import com.caltato.cozyou.network.BaseResponse;

import java.util.List;

/**
 * 小组最新帖子的返回：data {array}
 */
public class GroupDetailLatestResponse extends BaseResponse {
    private Page data;

    public Page getData() {
        return data;
    }

    public static class Page {
        private List<MultiMediaArticle> array;

        public List<MultiMediaArticle> getArray() {
            return array;
        }
    }
}
