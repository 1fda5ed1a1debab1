/*
 * Declares what a media list fragment needs from its host activity: the browser, selection
 * handling, title display and list reload.
 */
package app.music.list;

import android.support.v4.media.MediaBrowserCompat;

/**
 * 媒体列表 Fragment 需要宿主 Activity 提供的回调（LatestCallbacks、CollectCallbacks 继承它）。
 */
public interface BaseListCallbacks {

    MediaBrowserCompat getMediaBrowser();

    /** 列表中的一项被选中：可播放的就播放 */
    void onItemSelected(MediaBrowserCompat.MediaItem mediaItem);

    /** 显示列表标题，null 时显示应用名 */
    void showMessage(CharSequence title);

    /** 连上音乐服务后重新加载列表 */
    void refreshList();
}
