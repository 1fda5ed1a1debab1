// Stand-in for the HeyTap (OPPO) push class DataMessage: only what this app calls; not the vendor's code.
// The app reads nothing from it (type only).
package com.heytap.msp.push.mode;

public class DataMessage {
}
