/*
 * Holds a list of parsed feed articles with a page counter, and turns one JSON article object into
 * an ArticleItem. parseArticle reads a fixed set of keys into a new item, or yields null if any
 * read fails. Callers add items to the public articles list, and getArticleIds turns that list
 * into a list of ids. A shared instance is created at class initialization and handed out by
 * getInstance, while the public constructor still allows separate instances.
 */
package app.net;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class ArticleFeed2 {

    /**
     * These constants name JSON fields of an article, but parseArticle reads its keys as string
     * literals with the same values, so renaming a constant does not change parsing.
     */
    public static final String AUTHOR_NAME_KEY = "authorName";
    public static final String PUBLISH_TYPE_KEY = "publishType";
    public static final String AVATAR_ID_KEY = "avatarId";
    public static final String TOPIC_ID_KEY = "topicId";
    public static final String TOPIC_TITLE_KEY = "topic_title";
    public static final String GROUP_ID_KEY = "groupId";
    public static final String GROUP_TITLE_KEY = "groupTitle";
    public static final String IS_TOP_KEY = "isTop";
    public static final String IS_VIP_KEY = "is_vip";
    public static final String PROVINCE_KEY = "province";
    public static final String AVATAR_RING_KEY = "avatar_ring";
    public static final String ARTIST_KEY = "artist";
    public static final String DURATION_KEY = "duration";
    public static final String ALBUM_KEY = "album";
    public static final String MEDIA_TYPE_KEY = "media_type";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final int DEFAULT_PAGE_SIZE = 10;
    public static final int RETRY_COUNT = 2;
    public static final String ARTICLE_ID_KEY = "articleid";
    public static final String UID_KEY = "uid";
    public static final String UNAME_KEY = "uname";
    public static final String MID_KEY = "mid";
    public static final String TITLE_KEY = "title";
    public static final String MP3_URL_KEY = "mp3_url";
    public static final String CHANNEL_KEY = "channel";
    public static final String SUMMARY_KEY = "summary";
    public static final String CONTENT_KEY = "content";
    public static final String IMG_NUM_KEY = "imgnum";
    public static final String TAG_NUM_KEY = "tagnum";
    public static final String TIME_KEY = "time";
    public static final String IMG_LIST_KEY = "imglist";
    public static final String TAG_LIST_KEY = "taglist";
    public static final String COMMENT_NUM_KEY = "commentnum";
    public static final String UP_NUM_KEY = "upnum";
    public static final String SHARE_NUM_KEY = "sharenum";
    public static final String COLLECT_NUM_KEY = "collectnum";
    public static final String LIKE_NUM_KEY = "likenum";
    public static final String GENDER_KEY = "gender";
    public static final String SIZE_KEY = "size";
    public static final String COLUMN_TITLE_KEY = "columnTitle";
    public static final String ARTICLE_TITLE_KEY = "articleTitle";
    /**
     * Created at class initialization; getInstance hands this same object to every caller, so its
     * articles and page are shared state.
     */
    private static ArticleFeed2 instance2 = new ArticleFeed2();
    /**
     * Public and mutable: callers fill it directly, and getArticleIds reads it in insertion order.
     */
    public ArrayList<ArticleItem> articles;
    /**
     * Starts at 0 and changes only through setPage, which accepts any int without checks.
     */
    private int page;
    private int currentIndex;

    public ArticleFeed2() {
        this.articles = new ArrayList<>();
        this.page = 0;
        this.currentIndex = -1;
    }

    public static ArticleFeed2 getInstance() {
        if(ArticleFeed2.instance2 == null) {
            ArticleFeed2.instance2 = new ArticleFeed2();
        }

        return ArticleFeed2.instance2;
    }

    /**
     * Each getInt or getString throws when a key is absent or its value cannot be converted, and
     * the catch turns any such failure into a null result. So one bad field drops the whole
     * article, and callers must check for null. Fields not read here, such as likeNum, imgNum,
     * groupId or timestamp, keep their defaults of 0 or null.
     */
    public static ArticleItem parseArticle(JSONObject articleJson) {
        ArticleItem article;
        try {
            article = new ArticleItem();
            // For example, an object with "articleid": 42 and every other key present gives
            // articleId 42, while the same object without "province" makes the method return null.
            article.articleId = articleJson.getInt("articleid");
            article.uid = articleJson.getString("uid");
            article.uname = articleJson.getString("uname");
            article.channel = articleJson.getInt("channel");
            article.content = articleJson.getString("content");
            article.time = articleJson.getString("time");
            article.commentNum = articleJson.getInt("commentnum");
            article.upNum = articleJson.getInt("upnum");
            article.shareNum = articleJson.getInt("sharenum");
            article.collectNum = articleJson.getInt("collectnum");
            article.gender = articleJson.getString("gender");
            article.avatarId = articleJson.getInt("avatarId");
            article.topicId = articleJson.getInt("topicId");
            article.topicTitle = articleJson.getString("topic_title");
            article.isVip = articleJson.getInt("is_vip");
            article.province = articleJson.getString("province");
            article.isTop = articleJson.getInt("isTop");
            article.mp3Url = articleJson.getString("mp3_url");
            article.title = articleJson.getString("title");
            article.avatarRing = articleJson.getInt("avatar_ring");
        } catch(Exception e) {
            // The printed stack trace is the only record of the failure; nothing is rethrown.
            e.printStackTrace();
            article = null;
        }

        return article;
    }

    /**
     * Returns a new list, so changing it does not touch articles. An empty feed gives an empty
     * list, and duplicate ids are kept in order: items with ids 7, 3, 7 yield [7, 3, 7].
     */
    public ArrayList<Integer> getArticleIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for(ArticleItem art : this.articles) {
            ids.add(art.articleId);
        }

        return ids;
    }

    public int getPage() {
        return this.page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Plain data holder whose fields are all String or int, so it can go through Java
     * serialization. Every field is public and is assigned directly by parseArticle or by callers.
     */
    public static class ArticleItem implements Serializable {
        public String authorName;
        public int isTop;
        public int isVip;
        public String province;
        public String columnTitle;
        public int publishType;
        public String articleTitle;
        public int size;
        public int extraFlag;
        public int articleId;
        public String uid;
        public String uname;
        public int groupId;
        public String title;
        public String mp3Url;
        public int channel;
        public String tagNum;
        public String content;
        public String time;
        public int commentNum;
        public int upNum;
        public int shareNum;
        public int collectNum;
        public String gender;
        public int avatarRing;
        public int likeNum;
        public int imgNum;
        public String mediaType;
        public String groupTitle;
        public String artist;
        public int duration;
        public int avatarId;
        public int topicId;
        public String topicTitle;
        public int timestamp;

        public ArticleItem() {
            super();
        }
    }

}
