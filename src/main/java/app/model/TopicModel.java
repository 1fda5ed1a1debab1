/*
 * Turns one topic JSON object into a Topic record and keeps a list of parsed topics whose ids can
 * be read back as strings. parseTopic is the only route from JSON to Topic, and callers fill the
 * topics list with its results.
 */
package app.model;

import app.common.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicModel {
    public static final int PAGE_SIZE=10;
    public static final int TYPE_LIMIT=2;
    public static final String KEY_ID="id";
    public static final String KEY_UUID="uuid";
    public static final String KEY_NAME="name";
    public static final String KEY_SLOGAN="slogan";
    public static final String KEY_IMGLIST="imglist";
    public static final String KEY_PASSWORD="password";
    public static final String KEY_NUM="num";
    public static final String KEY_TIME_LIMIT="time_limit";
    public static final String KEY_UID="uid";

    public static class Topic implements Serializable {
        public int id;
        public String uid;
        public String uuid;
        public String name;
        public String slogan;
        public ArrayList<String> imageList=new ArrayList<>();
        public String password;
        public int num;
    }
    /**
     * Every key is required. A missing key or a wrong type throws inside the try, and the method
     * then returns null rather than a half-filled Topic, so callers must check for null.
     */
    public static Topic parseTopic(JSONObject json){
        Topic topic=null;
        try {
            topic=new Topic();
            topic.id =json.getInt(KEY_ID);
            topic.uuid=json.getString(KEY_UUID);
            topic.name=json.getString(KEY_NAME);
            topic.slogan=json.getString(KEY_SLOGAN);
            topic.num=json.getInt(KEY_NUM);
            topic.password=json.getString(KEY_PASSWORD);
            // imglist arrives as a string that holds JSON array text, so it is parsed a second
            // time before it becomes a list of strings.
            topic.imageList=JsonUtils.toStringList(new JSONArray(json.getString(KEY_IMGLIST)));
        }catch (Exception e){
            e.printStackTrace();
            topic=null;
        }
        return topic;
    }
    public ArrayList<Topic> topics=new ArrayList<>();
    private boolean hasMore=true;
    /**
     * Builds a new list on each call, in the same order as topics; ids 3 and 7 yield "3" and "7".
     */
    public ArrayList<String> getTopicIds() {
        ArrayList<String> ids=new ArrayList<>();
        for (Topic topic:topics){
            ids.add(String.valueOf(topic.id));
        }
        return ids;
    }
}
