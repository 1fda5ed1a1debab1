/*
 * Abstract base for the playback control bars. Subclasses supply registerCallback and
 * enableClicks, and the base only adds setExtraInfo to fill or hide the extra_info label.
 */
package com.caltato.cozyou.music.ui;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltato.cozyou.R;

/**
 * 播放控制条的基类（DetailPlaybackControlsFragment、MyZonePlaybackControlsFragment）。
 * 放在页面布局里 id 为 fragment_playback_controls，由 BaseDetailActivity 在连上音乐服务后调用 registerCallback。
 */
public abstract class PlaybackControlsFragment extends Fragment {

    /** 用 MediaController 的当前曲目和状态刷新控件，并注册回调跟随之后的变化 */
    public abstract void registerCallback();

    /** 允许点击播放/暂停 */
    public abstract void enableClicks();

    /** 标题下的附加信息（布局里的 extra_info），null 时隐藏 */
    public void setExtraInfo(String extraInfo) {
        // getView is null before the view is created or after it is destroyed, and the layout may
        // lack extra_info. In either case the call does nothing.
        View root = getView();
        TextView extraInfoView = root == null ? null : (TextView) root.findViewById(R.id.extra_info);
        if (extraInfoView != null) {
            extraInfoView.setText(extraInfo);
            extraInfoView.setVisibility(extraInfo == null ? View.GONE : View.VISIBLE);
        }
    }
}
