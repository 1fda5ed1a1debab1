// Stand-in for the WeChat Open SDK class BaseReq: only what this app calls; not the vendor's code.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
