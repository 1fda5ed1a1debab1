/*
 * Gson model for group list replies: inherited status and msg plus a data page filled by
 * reflection. A missing length reads as 0 and a missing array as null.
 */
package com.caltato.cozyou.group.model;

import com.caltato.cozyou.network.BaseResponse;

import java.util.List;

/**
 * 小组列表的返回：data {length, array}
 */
public class GroupItemResponse extends BaseResponse {
    private Page data;

    public Page getData() {
        return data;
    }

    public static class Page {
        private int length;
        private List<GroupInfo> array;

        public int getLength() {
            return length;
        }

        public List<GroupInfo> getArray() {
            return array;
        }
    }
}
