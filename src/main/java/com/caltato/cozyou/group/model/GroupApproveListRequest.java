/*
 * Request body holding a size and a list of strings. The no-arg constructor leaves both null until
 * the setters are used.
 */
package com.caltato.cozyou.group.model;

import java.util.List;

public class GroupApproveListRequest {
    private Integer size;
    private List<String> list;

    public GroupApproveListRequest(Integer size, List<String> list) {
        this.size = size;
        this.list = list;
    }

    public List<String> getList() {
        return list;
    }

    public Integer getSize() {
        return size;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public GroupApproveListRequest() {
    }
}
