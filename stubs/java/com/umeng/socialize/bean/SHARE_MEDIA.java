// Stand-in for the Umeng share enum SHARE_MEDIA: only what this app calls; not the vendor's code.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE
}
