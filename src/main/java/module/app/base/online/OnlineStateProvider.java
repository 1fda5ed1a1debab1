/*
 * Supplies online-state text to the UI kit. The short and the detailed form both show 在线 only for
 * the logged-in account and null for any other account.
 */
package module.app.base.online;

import com.netease.nim.uikit.api.model.main.OnlineStateContentProvider;

import app.net.AppSession;

/**
 * 在线状态文字：只知道自己的状态(已登录即在线)，其他账号没有订阅在线状态，返回 null 不显示。
 */
public class OnlineStateProvider implements OnlineStateContentProvider {

    @Override
    public String getSimpleDisplay(String account) {
        // A null account returns null before equals is reached.
        return account != null && account.equals(AppSession.getAccount()) ? "在线" : null;
    }

    @Override
    public String getDetailDisplay(String account) {
        return getSimpleDisplay(account);
    }
}
