// Stand-in for the vivo push class UPSNotificationMessage: only what this app calls; not the vendor's code.
package com.vivo.push.model;

import java.util.Map;

public class UPSNotificationMessage {

    private final String msgId;
    private final String skipContent;
    private final Map<String, String> params;

    public UPSNotificationMessage(String msgId, String skipContent, Map<String, String> params) {
        this.msgId = msgId;
        this.skipContent = skipContent;
        this.params = params;
    }

    public String getMsgId() {
        return msgId;
    }

    /** Class name of the activity the notification opens. */
    public String getSkipContent() {
        return skipContent;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
