/*
 * Two approval actions, each carrying an integer code: 1 for pass and 2 for deny.
 */
package com.caltato.cozyou.group.model;

public enum ActionApproveEnum {
    APPROVE_PASS(1),
    APPROVE_DENY(2);

    ActionApproveEnum(int i) {
        this.actionType = i;
    }

    private final int actionType;

    public int getActionType() {
        return actionType;
    }
}
