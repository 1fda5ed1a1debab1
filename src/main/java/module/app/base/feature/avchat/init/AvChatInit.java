/*
 * Gives AVChatKit the application Context rather than the passed Context itself, so the kit holds
 * no Activity.
 */
package module.app.base.feature.avchat.init;

import android.content.Context;

import com.netease.nim.avchatkit.AVChatKit;

/**
 * 音视频模块的 Context(各进程都需要)。
 */
public class AvChatInit {

    public static void init(Context context) {
        AVChatKit.setContext(context.getApplicationContext());
    }
}
