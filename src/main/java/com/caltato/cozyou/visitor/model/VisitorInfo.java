/*
 * Parses one visitor record from a JSON object and turns a visitor list into its list of uids.
 */
package com.caltato.cozyou.visitor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VisitorInfo {
    public int avatarId;
    public String uname;
    public String gender;
    public String accid;
    public String uid;
    public String uuid;
    public String time;

    public static VisitorInfo fromJson(JSONObject jObj) {
        VisitorInfo visitor = new VisitorInfo();
        try {
            // Every key is required: a missing key or a non-int avatarId throws, the half-filled
            // object is dropped and null is returned, so callers must skip nulls.
            visitor.uname = jObj.getString("uname");
            visitor.gender = jObj.getString("gender");
            visitor.avatarId = jObj.getInt("avatarId");
            visitor.accid = jObj.getString("accid");
            visitor.uid = jObj.getString("uid");
            visitor.uuid = jObj.getString("uuid");
            // The JSON key is date but the value is stored in time.
            visitor.time = jObj.getString("date");
            return visitor;
        } catch (Exception je) {
            je.printStackTrace();
        }
        return null;
    }

    public static ArrayList<String> extractUids(List<VisitorInfo> visitors) {
        ArrayList<String> uidList = new ArrayList<>();
        // Order and duplicates are kept, one uid per visitor.
        for (VisitorInfo vi : visitors) {
            uidList.add(vi.uid);
        }
        return uidList;
    }
}
