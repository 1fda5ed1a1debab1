/*
 * Holds a list of Topic records with a paging cursor and parses one topic JSON object into a
 * Topic. parseTopic reads every required key and returns null if any is missing or has the wrong
 * type; the image list is read only when imgNum is positive. lastId is the cursor for the next
 * load, starts at "0", and is read and set through its getter and setter.
 */
package app.net;

import java.io.Serializable;
import java.util.ArrayList;

import app.common.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicList {

    /**
     * Keys must match the payload exactly; note that images are counted under "imgNum" here, while
     * ArticleFeed uses "imgnum".
     */
    public static final String TOPIC_ID = "topicId";
    public static final String UID = "uid";
    public static final String UNAME = "uname";
    public static final String CHANNEL = "channel";
    public static final String INTRODUCTION = "introduction";
    public static final String IMG_NUM = "imgNum";
    public static final String TIME = "time";
    public static final String IMG_LIST = "imglist";
    public static final String BROWSE_NUM = "browseNum";
    public static final String ARTICLE_NUM = "articleNum";
    public static final String GENDER = "gender";
    public static final String TITLE = "title";
    public static final String PUBLISH_TYPE = "publishType";
    public static final String AVATAR_ID = "avatarId";
    public static final String IS_FOLLOWED = "is_followed";
    public static final String AVATAR_RING ="avatar_ring";

    private static final String LATEST_ID = "latestid";

    /**
     * Public and appended by callers; getTopicIds walks it in insertion order.
     */
    public ArrayList<Topic> topics;
    private String lastId;

    private int page;
    private boolean hasMore;

    public TopicList() {
        topics = new ArrayList<>();
        lastId = "0";
        page = -1;
        hasMore = true;
    }

    public static class Topic implements Serializable {
        public String topicId;
        public String userId;
        public String userName;
        public String channel;
        public String introduction;
        public int    imgNum;
        public int publishType;
        public String time;
        public ArrayList<String> imgList;
        public int articleNum;
        public int browseNum;
        public String gender;
        public String title;
        public int avatarId;
        public int isFollowed;
        public int avatarRing;

        public Topic() {
            imgList = new ArrayList<>();
        }
    }

    /**
     * Returns a fully filled Topic or null: any missing key or wrong type throws and is caught
     * here, so callers must check for null; a payload with imgNum 0 may leave out imglist.
     */
    static public Topic parseTopic(JSONObject jsonObject) {
        try {
            Topic topic = new Topic();
            topic.topicId = jsonObject.getString(TOPIC_ID);
            topic.userId = jsonObject.getString(UID);
            topic.userName = jsonObject.getString(UNAME);
            topic.channel = jsonObject.getString(CHANNEL);
            topic.introduction = jsonObject.getString(INTRODUCTION);
            topic.imgNum = jsonObject.getInt(IMG_NUM);
            topic.browseNum = jsonObject.getInt(BROWSE_NUM);
            topic.time = jsonObject.getString(TIME);

            if (topic.imgNum > 0) {
                // The list is read as text and parsed into a JSONArray before JsonUtils converts
                // it to strings; otherwise imgList stays the empty list from the constructor.
                JSONArray tmp = new JSONArray(jsonObject.getString(IMG_LIST));
                topic.imgList = JsonUtils.toStringList(tmp);
            }

            topic.articleNum = jsonObject.getInt(ARTICLE_NUM);
            topic.gender = jsonObject.getString(GENDER);
            topic.avatarId = jsonObject.getInt(AVATAR_ID);
            topic.title = jsonObject.getString(TITLE);
            // Kept as the integer flag the server sends, not converted to a boolean.
            topic.isFollowed = jsonObject.getInt(IS_FOLLOWED);
            topic.avatarRing = jsonObject.getInt(AVATAR_RING);
            return topic;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new list each call in list order; an empty list gives an empty result.
     */
    public ArrayList<String> getTopicIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Topic a : topics) {
            ids.add(a.topicId);
        }
        return ids;
    }

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

}
