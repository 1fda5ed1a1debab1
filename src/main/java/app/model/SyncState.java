/*
 * Tracks the loading stages: not started, in progress, completed or failed.
 */
package app.model;

/**
 * 匹配信息加载状态
 */
public enum SyncState {
    NO_BEGIN,
    BEGIN_SYNC,
    SYNC_COMPLETED,
    SYNC_ERROR
}
