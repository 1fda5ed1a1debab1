/*
 * Gson model for the join reply. joinState stays 0 if the server omits it, and JoinPopActivity
 * then shows the pending toast.
 */
package com.caltato.cozyou.group.model;

import com.caltato.cozyou.network.BaseResponse;

/**
 * 加入小组的返回：data {joinState 1 已加入 / 2 申请中}
 */
public class GroupJoinResponse extends BaseResponse {
    private JoinState data;

    public JoinState getData() {
        return data;
    }

    public static class JoinState {
        private int joinState;

        public int getJoinState() {
            return joinState;
        }
    }
}
