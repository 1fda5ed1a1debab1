// Stand-in for the WeChat Open SDK class ConstantsAPI: only what this app calls; not the vendor's code.
package com.tencent.mm.opensdk.constants;

public class ConstantsAPI {

    public static final int COMMAND_PAY_BY_WX = 5;
}
