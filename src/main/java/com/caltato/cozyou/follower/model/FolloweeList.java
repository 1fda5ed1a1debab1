/*
 * Holds a list of users plus a cursor string, set and read through its accessors. Each
 * FolloweeUser exposes public fields that the adapters read directly when binding rows.
 */
package com.caltato.cozyou.follower.model;

import java.util.ArrayList;

public class FolloweeList {
    /**
     * Key strings for the user fields. UID's key differs from the uid field name.
     */
    public static final String UID = "uuid";
    public static final String UNAME = "uname";
    public static final String GENDER = "gender";
    public static final String AVATAR_ID = "avatarId";
    public static final String IS_FOLLOWED = "is_followed";
    public ArrayList<FolloweeUser> followees = new ArrayList<>();

    private String cursor;

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public static class FolloweeUser{
        public String uid;
        public String name;
        public int avatarId;
        public int avatarRing;
        public boolean followed;
        public String gender;

    }
}
