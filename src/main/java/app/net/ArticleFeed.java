/*
 * Turns article JSON into Article records and tracks paging for a feed: the loaded articles, the
 * id of the last article loaded, a page counter and a has-more flag. A caller advances page with
 * nextPage before each request, appends parsed articles to the public list, records the cursor
 * with setLastId, and calls markEnd when the server has nothing more. parseArticle and
 * parseArticleSimple are static and read the same fields except at the end: the full form reads
 * is_vip and province, the simple form reads isTop.
 */
package app.net;

import java.io.Serializable;
import java.util.ArrayList;

import app.common.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleFeed {

    /**
     * JSON keys read by the parsers; each must be present in the payload, because getString and
     * getInt throw on a missing key and the parser then returns null for the whole article.
     */
    public static final String ARTICLE_ID = "articleid";
    public static final String UID = "uid";
    public static final String UNAME = "uname";
    public static final String CHANNEL = "channel";
    public static final String SUMMARY = "summary";
    public static final String CONTENT = "content";
    public static final String IMG_NUM = "imgnum";
    public static final String TAG_NUM = "tagnum";
    public static final String TIME = "time";
    public static final String IMG_LIST = "imglist";
    public static final String TAG_LIST = "taglist";
    public static final String COMMENT_NUM = "commentnum";
    public static final String UP_NUM = "upnum";
    public static final String SHARE_NUM = "sharenum";
    public static final String  COLLECT_NUM = "collectnum";
    public static final String SEX = "sex";
    public static final String SIZE = "size";
    public static final String COLUMN_TITLE = "columnTitle";
    public static final String ARTICLE_TITLE = "articleTitle";
    public static final String AUTHOR_NAME = "authorName";
    public static final String PUBLISH_TYPE = "publishType";
    public static final String AVATAR_ID = "avatarId";
    public static final String TOPIC_ID = "topicId";
    public static final String TOPIC_TITLE = "topic_title";
    public static final String IS_TOP = "isTop";
    public static final String IS_VIP = "is_vip";
    public static final String PROVINCE = "province";
    public static final String AVATAR_RING = "avatar_ring";

    public static final int PAGE_SIZE = 10;
    public static final int TAG_LIMIT = 2;

    /**
     * The public constructor lets screens keep their own feeds next to this shared instance.
     */
    private static ArticleFeed INSTANCE = new ArticleFeed();
    private static final String ARTICLE_STATE = "article_state";
    private static final String LATEST_ID = "latestid";

    /**
     * Public and appended by callers; getArticleIds walks it in insertion order.
     */
    public ArrayList<Article> articles;
    /**
     * Starts at "0" as the cursor before any page has loaded.
     */
    private String lastId;
    /**
     * Starts at -1 so the first nextPage call yields page 0.
     */
    private int page;
    /**
     * Starts true; only markEnd changes it, and nothing here sets it back to true.
     */
    private boolean hasMore;

    public ArticleFeed() {
        articles = new ArrayList<>();
        lastId = "0";
        page = -1;
        hasMore = true;
    }

    public static ArticleFeed getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ArticleFeed();
        }
        return INSTANCE;
    }

    public static class Article implements Serializable {
        public String articleId;
        public String uid;
        public String uname;
        public String channel;
        public String summary;
        public String content;
        public int    imgNum;
        public int    tagNum;
        public String time;
        /**
         * Replaced by a parsed list only when imgnum is positive; otherwise it stays the empty
         * list from the constructor.
         */
        public ArrayList<String> imgList;
        public ArrayList<String> tagList;

        public int commentNum;
        public int upNum;
        public int shareNum;
        public int collectNum;
        public String sex;
        /**
         * width and height are set only when parseSize is true and the article has images;
         * otherwise both stay 0.
         */
        public int height;
        public int width;
        public String columnTitle;
        public String articleTitle;
        public String authorName;
        public int publishType;
        public int avatarId;
        public int topicId;
        public String topicTitle;
        public int isTop;
        public int isVip;
        public String province;
        public int avatarRing;

        public Article() {
            imgList = new ArrayList<>();
            tagList = new ArrayList<>();
        }
    }

    public void markEnd() {
        hasMore = false;
    }

    /**
     * Returns a fully filled Article or null, never a partial one: any missing key or wrong type
     * throws and is caught here, so callers must check for null. Lists are read only when their
     * counts are positive, so a payload with imgnum 0 may leave out imglist, and with tagnum 0 may
     * leave out taglist.
     */
    static public Article parseArticle(JSONObject jsonObject, boolean parseSize) {
        try {
            Article article = new Article();
            article.articleId = jsonObject.getString(ARTICLE_ID);
            article.uid = jsonObject.getString(UID);
            article.uname = jsonObject.getString(UNAME);
            article.channel = jsonObject.getString(CHANNEL);
            article.summary = jsonObject.getString(SUMMARY);
            article.content = jsonObject.getString(CONTENT);
            article.imgNum = jsonObject.getInt(IMG_NUM);
            article.tagNum = jsonObject.getInt(TAG_NUM);
            article.time = jsonObject.getString(TIME);
            article.avatarRing = jsonObject.getInt(AVATAR_RING);
            if (article.imgNum > 0) {
                // The list is read as text and parsed into a JSONArray, then converted to strings
                // by JsonUtils.
                JSONArray tmp = new JSONArray(jsonObject.getString(IMG_LIST));
                article.imgList = JsonUtils.toStringList(tmp);
                if(parseSize) {
                    try {
                        // size is read as a two-element array of width then height: ["720","1280"]
                        // gives width 720 and height 1280.
                        JSONArray sizes = new JSONArray(jsonObject.getString(SIZE));
                        ArrayList<String> sizeList = JsonUtils.toStringList(sizes);
                        article.width = Integer.parseInt(sizeList.get(0));
                        article.height = Integer.parseInt(sizeList.get(1));
                    } catch (Exception e) {
                        article.width = 0;
                        article.height = 1;
                        e.printStackTrace();
                    }
                }
            }
            if (article.tagNum > 0) {
                JSONArray tmp = new JSONArray(jsonObject.getString(TAG_LIST));
                article.tagList = JsonUtils.toStringList(tmp);
            }
            article.publishType = jsonObject.getInt(PUBLISH_TYPE);
            // Publish types 5 and 6 require three extra title keys; for other types those fields
            // stay null.
            if (article.publishType == 5 || article.publishType == 6) {
                article.columnTitle = jsonObject.getString(COLUMN_TITLE);
                article.articleTitle = jsonObject.getString(ARTICLE_TITLE);
                article.authorName = jsonObject.getString(AUTHOR_NAME);
            }

            article.commentNum = jsonObject.getInt(COMMENT_NUM);
            article.upNum = jsonObject.getInt(UP_NUM);
            article.shareNum = jsonObject.getInt(SHARE_NUM);
            article.collectNum = jsonObject.getInt(COLLECT_NUM);
            article.sex = jsonObject.getString(SEX);
            article.avatarId = jsonObject.getInt(AVATAR_ID);
            article.topicId = jsonObject.getInt(TOPIC_ID);
            article.topicTitle = jsonObject.getString(TOPIC_TITLE);
            article.isVip = jsonObject.getInt(IS_VIP);
            article.province = jsonObject.getString(PROVINCE);
            return article;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the same keys as parseArticle up to topic_title, then reads isTop instead of is_vip
     * and province, so isVip and province keep their defaults and a payload without isTop returns
     * null.
     */
    static public Article parseArticleSimple(JSONObject jsonObject, boolean parseSize) {
        try {
            Article article = new Article();
            article.articleId = jsonObject.getString(ARTICLE_ID);
            article.uid = jsonObject.getString(UID);
            article.uname = jsonObject.getString(UNAME);
            article.channel = jsonObject.getString(CHANNEL);
            article.summary = jsonObject.getString(SUMMARY);
            article.content = jsonObject.getString(CONTENT);
            article.imgNum = jsonObject.getInt(IMG_NUM);
            article.tagNum = jsonObject.getInt(TAG_NUM);
            article.time = jsonObject.getString(TIME);
            article.avatarRing = jsonObject.getInt(AVATAR_RING);
            if (article.imgNum > 0) {
                JSONArray tmp = new JSONArray(jsonObject.getString(IMG_LIST));
                article.imgList = JsonUtils.toStringList(tmp);
                if(parseSize) {
                    try {
                        JSONArray sizes = new JSONArray(jsonObject.getString(SIZE));
                        ArrayList<String> sizeList = JsonUtils.toStringList(sizes);
                        article.width = Integer.parseInt(sizeList.get(0));
                        article.height = Integer.parseInt(sizeList.get(1));
                    } catch (Exception e) {
                        article.width = 0;
                        article.height = 1;
                        e.printStackTrace();
                    }
                }
            }
            if (article.tagNum > 0) {
                JSONArray tmp = new JSONArray(jsonObject.getString(TAG_LIST));
                article.tagList = JsonUtils.toStringList(tmp);
            }
            article.publishType = jsonObject.getInt(PUBLISH_TYPE);
            if (article.publishType == 5 || article.publishType == 6) {
                article.columnTitle = jsonObject.getString(COLUMN_TITLE);
                article.articleTitle = jsonObject.getString(ARTICLE_TITLE);
                article.authorName = jsonObject.getString(AUTHOR_NAME);
            }

            article.commentNum = jsonObject.getInt(COMMENT_NUM);
            article.upNum = jsonObject.getInt(UP_NUM);
            article.shareNum = jsonObject.getInt(SHARE_NUM);
            article.collectNum = jsonObject.getInt(COLLECT_NUM);
            article.sex = jsonObject.getString(SEX);
            article.avatarId = jsonObject.getInt(AVATAR_ID);
            article.topicId = jsonObject.getInt(TOPIC_ID);
            article.topicTitle = jsonObject.getString(TOPIC_TITLE);
            article.isTop = jsonObject.getInt(IS_TOP);
            return article;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new list each call, in list order; an empty feed gives an empty list.
     */
    public ArrayList<String> getArticleIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Article a : articles) {
            ids.add(a.articleId);
        }
        return ids;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public int getPage() {
        return page;
    }

    public String getLastId() {
        return lastId;
    }

    /**
     * No upper bound; from the initial -1 the first call gives 0 and the second gives 1.
     */
    public void nextPage() {
        ++page;
    }

    public void setPage(int page) {
        this.page = page;
    }


    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

}
