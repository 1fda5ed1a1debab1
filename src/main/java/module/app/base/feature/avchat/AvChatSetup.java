/*
 * Resets AppSession's main-task-launching flag to false when the audio/video setup runs.
 */
package module.app.base.feature.avchat;

import app.net.AppSession;

/**
 * 音视频设置：启动时主界面尚未运行，来电由 entranceActivity 进入；MainActivity 创建后改为 true。
 */
public class AvChatSetup {

    public static void setup() {
        AppSession.setMainTaskLaunching(false);
    }
}
