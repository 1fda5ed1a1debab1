/*
 * Sets up the application process. attachBaseContext installs multidex, and onCreate then starts
 * the app-wide services in a fixed order. The lifecycle callbacks are registered first, so later
 * activities are tracked in AppContext and reported to analytics. The IM client is initialised in
 * every process with any saved login. The UI kit, notification switches and the audio/video kit
 * are set up only in the main process.
 */
package com.caltato.cozyou;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.netease.nim.avchatkit.AVChatKit;
import com.netease.nim.avchatkit.config.AVChatOptions;
import com.netease.nim.avchatkit.model.IUserInfoProvider;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.UIKitOptions;
import com.netease.nim.uikit.business.contact.core.query.PinYin;
import com.netease.nim.uikit.business.uinfo.UserInfoHelper;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;
import com.netease.nimlib.sdk.util.NIMUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.caltato.cozyou.session.SessionHelper;

import module.activity.stack.AppContext;
import module.app.base.AppConfig;
import module.app.base.FeedSettings;
import com.caltato.cozyou.model.LogoutHelper;
import module.app.base.contact.UiInit;
import app.articlestate.ArticleStateManager;
import module.app.base.feature.avchat.AvChatSetup;
import module.app.base.feature.avchat.init.AvChatInit;
import module.app.base.online.OnlineStateProvider;
import app.net.AppSession;
import app.net.LoginSession;
import module.app.base.settings.notify.AccountSettings;
import module.app.base.stats.tracker.StatsTracker;
import module.app.base.util.CommonInit;

/**
 * 应用启动器
 * <p/>
 */
public class CozyouApplication extends MultiDexApplication {

    private UIKitOptions createUIKitOptions() {
        UIKitOptions option = new UIKitOptions();
        // The UI kit's cache sits in an "app" subfolder of the configured cache dir, and message
        // input is capped at 2000 characters.
        option.appCacheDir = AppConfig.getCacheDir(this) + "/" + "app";
        option.maxInputTextLength = 2000;
        return option;
    }

    // 如果已经存在用户登录信息，返回LoginInfo，否则返回null即可
    private LoginInfo buildLoginInfo() {
        String account = LoginSession.getInstance().getAccid();
        String token = LoginSession.getInstance().getAccToken();
        // A LoginInfo is built only when both the account and the token are non-empty. As a side
        // effect, the account is stored lowercased in AppSession, while LoginInfo keeps its
        // original case.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)) {
            AppSession.setAccount(account.toLowerCase());
            return new LoginInfo(account, token);
        } else {
            return null;
        }
    }

    private void initAVChat() {
        // 音视频模块配置
        AVChatOptions avChatOptions = new AVChatOptions() {
            @Override
            public void logout(Context context) {
                // Logout requested by the audio/video kit is handled by LogoutHelper, which
                // receives true.
                LogoutHelper.logout(context, true);
            }
        };
        avChatOptions.entranceActivity = LoginActivity.class;
        avChatOptions.notificationIconRes = R.mipmap.logo;
        AVChatKit.init(avChatOptions);

        AvChatSetup.setup();

        // 设置用户相关资料提供者
        AVChatKit.setUserInfoProvider(new IUserInfoProvider() {
            @Override
            public String getUserDisplayName(String account) {
                return UserInfoHelper.getUserDisplayName(
                        account);
            }

            @Override
            public UserInfo getUserInfo(String account) {
                return NimUIKit.getUserInfoProvider().getUserInfo(account);
            }
        });
    }

    // 初始化UIKit和一些UI组件
    private void initNimUi() {
        // 初始化
        NimUIKit.init(this, createUIKitOptions());
        // 会话窗口的定制初始化。
        SessionHelper.init();
        UiInit.init();
        NimUIKit.setOnlineStateContentProvider(new OnlineStateProvider());
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // This runs before onCreate, so classes in the secondary dex files can load before any
        // init code touches them.
        MultiDex.install(this);
    }

    /**
     * 批量注册所有Activity的生命周期回调
     */
    public void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // The top activity is updated on create, start and resume, so AppContext follows
                // whichever activity last reached one of those states. Each activity creation also
                // notifies the push agent.
                AppContext.getInstance().setTopActivity(activity);
                PushAgent.getInstance(CozyouApplication.this).onAppStart();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Activities are added on start and removed on stop, so AppContext's list holds
                // only started activities that haven't stopped yet.
                AppContext.getInstance().addActivity(activity);
                AppContext.getInstance().setTopActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AppContext.getInstance().setTopActivity(activity);
                // Resume and pause are forwarded in pairs so the analytics agent can measure how
                // long each activity is visible.
                MobclickAgent.onResume(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                MobclickAgent.onPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                AppContext.getInstance().removeActivity(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so any activity created after this point passes through the callbacks.
        registerActivityCallbacks(); //注册全局Activity监视器
        CommonInit.init(this);
        new StatsTracker(this).start();
        AppSession.setContext(this);
        ArticleStateManager.getInstance().init(this); //初始化文章状态管理器
        // This runs in every process, after AppSession has its context, since buildLoginInfo
        // writes the account into AppSession.
        NIMClient.init(this, buildLoginInfo(), AppConfig.getSdkOptions(this));
        AvChatInit.init(this);
        // Everything in this block runs only in the main process.
        if (NIMUtil.isMainProcess(this)) {
            // PinYin is initialised first and then validated, in that order.
            PinYin.init(this);
            PinYin.validate();

            // 初始化全局UI
            initNimUi();

            NIMClient.toggleNotification(AccountSettings.isNotifyOn());
            // Message-revoke notifications are always turned off, while normal notifications
            // follow the account setting.
            NIMClient.toggleRevokeMessageNotification(false);
            FeedSettings.getInstance().setPushEnabled(true);
            // 音视频会话初始化
            initAVChat();
        }
    }

}
