/*
 * Request body pairing an approval action code with a collect id. Both fields are boxed or
 * reference types and may be null.
 */
package com.caltato.cozyou.group.model;

public class GroupActionApproveRequest {
    private String collectId;

    private Integer type;

    /**
     * Arguments come in the order type then collectId, the reverse of the field declarations.
     */
    public GroupActionApproveRequest(Integer type,String collectId) {
        this.type = type;
        this.collectId = collectId;
    }

    public String getCollectId() {
        return collectId;
    }

    public Integer getType() {
        return type;
    }

    public void setCollectId(String collectId) {
        this.collectId = collectId;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
