// Stand-in for the WeChat Open SDK class BaseResp: only what this app calls; not the vendor's code.
// errCode 0 = done (paid), -2 = cancelled by the user.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public int errCode;

    public abstract int getType();
}
