/*
 * Response envelope extending BaseResponse whose data is the list of GroupApproveDetail entries.
 */
package com.caltato.cozyou.group.model;

import com.caltato.cozyou.network.BaseResponse;

import java.util.List;

public class GroupApproveResponse extends BaseResponse {
    private List<GroupApproveDetail> data;

    public List<GroupApproveDetail> getData() {
        return data;
    }

    public void setData(List<GroupApproveDetail> data) {
        this.data = data;
    }
}
