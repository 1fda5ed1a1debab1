// Stand-in for the HeyTap (OPPO) push class DataMessage: only what this app calls; not the vendor's code.
package com.heytap.msp.push.mode;

public class DataMessage {

    private final String messageID;
    private final String content;

    public DataMessage(String messageID, String content) {
        this.messageID = messageID;
        this.content = content;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getContent() {
        return content;
    }
}
