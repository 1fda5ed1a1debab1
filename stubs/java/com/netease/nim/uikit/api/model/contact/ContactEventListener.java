// Stand-in for the NetEase NIM UIKit interface ContactEventListener: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.api.model.contact;

import android.content.Context;

public interface ContactEventListener {
    // a contact was tapped in a contact list (no contact list opens with this stand-in)
    void onItemClick(Context context, String account);
}
