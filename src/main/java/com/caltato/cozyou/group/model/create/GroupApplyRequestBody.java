/*
 * Retrofit serializes this as the JSON body of applyGroup, with the group details wrapped under
 * data.
 */
package com.caltato.cozyou.group.model.create;

/**
 * 创建小组的请求体：{data: GroupDetail}
 */
public class GroupApplyRequestBody {
    private GroupDetail data;

    public void setData(GroupDetail data) {
        this.data = data;
    }
}
