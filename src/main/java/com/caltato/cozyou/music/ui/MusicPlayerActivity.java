package com.caltato.cozyou.music.ui;

/**
 * 通知栏和播放控制条打开的播放页：即音乐列表页（带底部播放控制条）；
 * 带 EXTRA_START_FULLSCREEN 时再打开全屏播放页。
 */
public class MusicPlayerActivity extends MusicPostActivity {
}
