/*
 * Registers a contact-click listener with NimUIKit that opens UserZoneActivity for the clicked
 * account, passed as the USERACCID extra. init must run before the contact list is shown for
 * clicks to reach this listener.
 */
package module.app.base.contact;

import android.content.Context;
import android.content.Intent;

import com.caltato.cozyou.UserZoneActivity;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.contact.ContactEventListener;

/**
 * 通讯录界面的定制：点击联系人打开其主页(按云信账号 USERACCID 查找)。
 */
public class UiInit {

    public static void init() {
        NimUIKit.setContactEventListener(new ContactEventListener() {
            @Override
            public void onItemClick(Context context, String account) {
                Intent intent = new Intent(context, UserZoneActivity.class);
                intent.putExtra("USERACCID", account);
                context.startActivity(intent);
            }
        });
    }
}
