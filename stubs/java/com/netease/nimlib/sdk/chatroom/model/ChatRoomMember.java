// Stand-in for the NetEase NIM SDK class ChatRoomMember (used here as a type only); not the vendor's code.
package com.netease.nimlib.sdk.chatroom.model;

public class ChatRoomMember {
}
