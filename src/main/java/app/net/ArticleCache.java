/*
 * Process-wide singleton that maps string keys to Track records in a ConcurrentHashMap, so several
 * threads can put and read entries without extra locking. The string constants are JSON field
 * names for the values a Track carries. Track is a Serializable holder of article, music, author
 * and counter fields whose image URL list is never null after construction.
 */
package app.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ArticleCache {

    public static final String ARTICLE_ID = "articleid";
    public static final String MUSIC_ID = "mid";
    public static final String UID = "uid";
    public static final String UNAME = "uname";
    public static final String ARTIST = "artist";
    public static final String TITLE = "title";
    public static final String DURATION = "duration";
    public static final String CONTENT = "content";
    public static final String MP3_URL = "mp3_url";
    public static final String IMG_NUM = "imgnum";
    public static final String TIME = "time";
    public static final String IMG_LIST = "imglist";
    public static final String COMMENT_NUM = "commentnum";
    public static final String UP_NUM = "upnum";
    public static final String SHARE_NUM = "sharenum";
    public static final String COLLECT_NUM = "collectnum";
    public static final String GENDER = "gender";
    public static final String ALBUM ="album";
    public static final String AVATAR_ID ="avatarId";
    public static final String IS_VIP = "is_vip";
    public static final String AVATAR_RING ="avatar_ring";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share one map.
     */
    private static ArticleCache instance = new ArticleCache();
    /**
     * Public and mutable: callers put and get Tracks directly, and the meaning of the key is set
     * by those callers.
     */
    public ConcurrentMap<String, Track> entries;

    private ArticleCache() {
        this.entries = new ConcurrentHashMap<String, Track>();
    }

    public static ArticleCache getInstance() {
        return instance;
    }

    public static class Track implements Serializable {
        public String articleId;
        public long createdAt;
        public ArrayList<String> imgUrls;
        public String musicId;
        public String uid;
        public String uname;
        public String artist;
        public String title;
        public long duration;
        public String mp3Url;
        public int imgNum;
        public int commentNum;
        public int upNum;
        public int shareNum;
        public int collectNum;
        public String content;
        public String time;
        public String gender;
        public String album;
        public int avatarId;
        public int isVip;
        public int avatarRing;
        public Track() {
            // Starts empty so callers can append image URLs without a null check.
            imgUrls = new ArrayList<>();
        }
    }
}
