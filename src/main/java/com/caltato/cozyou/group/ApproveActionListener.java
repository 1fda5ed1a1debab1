/*
 * Callbacks an approval screen implements to learn when a pass or deny request starts, succeeds or
 * fails.
 */
package com.caltato.cozyou.group;

/**
 * 审核操作（通过 / 拒绝）的进度回调，由 GroupApproveAdapter 通知审核页面。
 */
public interface ApproveActionListener {
    void onApproveStart();

    void onApproveSuccess();

    void onApproveFailed();
}
