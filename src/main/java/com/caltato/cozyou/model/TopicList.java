/*
 * Holds a page of topics parsed from JSON along with paging state, and turns one JSON object into
 * a Topic. parseTopic reads each field by the key constants declared here and returns null instead
 * of throwing, so callers that fill topics must guard against null results. getTopicIds then walks
 * topics in list order to collect their ids.
 */
package com.caltato.cozyou.model;

import java.io.Serializable;
import java.util.ArrayList;

import com.caltato.cozyou.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicList{
    public static final String CHANNEL = "channel";
    public static final String SUMMARY = "introduction";
    public static final String TIME = "time";
    public static final String TITLE = "title";


    public static final String KEY_AVATAR_ID = "avatarId";
    private static final String KEY_LATEST_ID = "latestid";
    public static final String KEY_UID = "uid";
    public static final String KEY_UNAME = "uname";
    public static final String KEY_IMG_NUM = "imgNum";
    public static final String KEY_IMG_LIST = "imglist";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_PUBLISH_TYPE = "publishType";
    public static final String KEY_TOPIC_ID = "topicId";
    public static final String KEY_BROWSE_NUM = "browseNum";
    public static final String KEY_ARTICLE_NUM = "articleNum";
    public static final String KEY_IS_FOLLOWED = "is_followed";


    public ArrayList<Topic> topics= new ArrayList<>();

    /**
     * Paging state starts at cursor "0", page index -1 and hasMore true; only the cursor has
     * accessors in this class.
     */
    private String cursor = "0";
    private int pageIndex = -1;
    private boolean hasMore = true;


    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public ArrayList<String> getTopicIds(){
        ArrayList<String> ids = new ArrayList<>();
        for(Topic topic: topics){
            ids.add(topic.topicId);
        }
        return ids;
    }

    /**
     * A missing key or wrong value type makes a JSONObject getter throw; the catch prints the
     * trace and the method returns null, so one bad field discards the whole topic rather than
     * yielding a partly filled one.
     */
    public static Topic parseTopic(JSONObject t){
        try{
            Topic topic = new Topic();
            topic.topicId = t.getString(TopicList.KEY_TOPIC_ID);
            topic.uuid = t.getString(TopicList.KEY_UID);
            topic.userName = t.getString(TopicList.KEY_UNAME);
            topic.channel = t.getString(TopicList.CHANNEL);
            topic.summary = t.getString(TopicList.SUMMARY);
            topic.imgNum = t.getInt(TopicList.KEY_IMG_NUM);
            topic.browseNum = t.getInt(TopicList.KEY_BROWSE_NUM);
            topic.time = t.getString(TopicList.TIME);
            // The image list arrives as a JSON array encoded inside a string, so it is parsed a
            // second time; with imgNum 0 or below the key is never read and imageUrls keeps its
            // empty default.
            if(topic.imgNum>0){
                topic.imageUrls = DateUtil.toStringList(new JSONArray(t.getString(TopicList.KEY_IMG_LIST)));
            }
            topic.articleNum = t.getInt(TopicList.KEY_ARTICLE_NUM);
            topic.gender = t.getString(TopicList.KEY_GENDER);
            topic.avatarId = t.getInt(KEY_AVATAR_ID);
            topic.title = t.getString(TITLE);
            topic.followed = t.getInt(KEY_IS_FOLLOWED);
            return topic;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Every field is a String, an int or an ArrayList of String, so the object serializes whole;
     * parseTopic never sets publishType, which stays 0.
     */
    public static class Topic implements Serializable {
        public String channel;
        public int avatarId;
        public String userName;
        public int imgNum;
        public String gender;
        public int publishType;
        public String topicId;
        public int articleNum;
        public int browseNum;
        public int followed;
        public String summary;
        public String time;
        public String title;
        public String uuid;
        public ArrayList<String> imageUrls = new ArrayList<>();
    }
}
