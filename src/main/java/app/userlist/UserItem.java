package app.userlist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds one user of a list. fromJson builds it from a JSON object, and extractUids gathers the uid
 * of each item in list order.
 */
public class UserItem {
    public String uid;
    public String uuid;
    public String name;
    public String gender;
    public String accid;
    public int avatarId;
    public int avatarRing;
    public String date;

    /**
     * Returns null instead of a partial item when any of the eight keys is missing or has the
     * wrong type, so callers must check the result.
     */
    public static UserItem fromJson(JSONObject json) {
        UserItem item = new UserItem();
        try {
            item.name = json.getString("uname");
            item.gender = json.getString("gender");
            item.avatarId = json.getInt("avatarId");
            item.accid = json.getString("accid");
            item.uid = json.getString("uid");
            item.uuid = json.getString("uuid");
            item.date = json.getString("date");
            item.avatarRing = json.getInt("avatar_ring");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return item;
    }

    /**
     * Every entry must be non-null, because item.uid is read from each one.
     */
    public static ArrayList<String> extractUids(List<UserItem> userList) {
        ArrayList<String> uids = new ArrayList<String>();
        for (UserItem item : userList) {
            uids.add(item.uid);
        }
        return uids;
    }
}
