/*
 * Turns feed JSON objects into ArticleInfo records and holds the shared list of loaded articles
 * with its paging position. Callers get the singleton, parse each server object with parseArticle
 * or parseArticleWithTop, append the results to articles, and track progress through cursor and
 * pageIndex. A parse either fills every required field or returns null, so a null result must be
 * skipped before it is added. The key constants name the JSON fields read here and are public for
 * other readers of the same objects.
 */
package com.caltato.cozyou.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.JsonUtils;

public class ArticleManager {

    private static final String ARTICLE_STATE = "article_state";
    private static final String LATEST_ID = "latestid";
    public static final String ARTICLE_ID = "articleid";
    public static final String UID = "uid";
    public static final String UNAME = "uname";
    public static final String CHANNEL = "channel";
    public static final String SUMMARY = "summary";
    public static final String CONTENT = "content";
    public static final String IMG_NUM = "imgnum";
    public static final String TAG_NUM = "tagnum";
    public static final String IMG_LIST = "imglist";
    public static final String TAG_LIST = "taglist";
    public static final String TIME = "time";
    public static final String PUBLISH_TYPE = "publishType";
    public static final String COLUMN_TITLE = "columnTitle";
    public static final String ARTICLE_TITLE = "articleTitle";
    public static final String AUTHOR_NAME = "authorName";

    public static final String COMMENT_NUM = "commentnum";
    public static final String UP_NUM = "upnum";
    public static final String SHARE_NUM = "sharenum";
    public static final String COLLECT_NUM = "collectnum";
    public static final String SEX = "sex";
    public static final String TOPIC_ID = "topicId";
    public static final String TOPIC_TITLE = "topic_title";
    public static final String SIZE = "size";
    public static final String IS_TOP = "isTop";
    public static final String AVATAR_ID = "avatarId";
    public static final String IS_VIP = "is_vip";
    public static final String PROVINCE = "province";

    /**
     * Created eagerly, so the null check in getInstance does not fire under normal class loading;
     * the public constructor still lets other code build separate instances that do not share this
     * state.
     */
    private static ArticleManager instance = new ArticleManager();
    /**
     * Public and mutable; callers add and clear entries directly, and no method here synchronises
     * access.
     */
    public ArrayList<ArticleInfo> articles = new ArrayList<ArticleInfo>();
    private String cursor = "0";
    /**
     * Starts at -1 so that the first nextPage call moves it to 0.
     */
    private int pageIndex = -1;
    private boolean firstRun = true;

    public static final int PAGE_SIZE = 10;
    public static final int PAGE_STEP = 2;

    public ArticleManager() {
    }

    public static ArticleManager getInstance() {
        if(instance == null) {
            instance = new ArticleManager();
        }

        return instance;
    }

    public void disableFirstRun() {
        this.firstRun = false;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void nextPage() {
        // Increments with no upper bound; setPageIndex is the only way back.
        this.pageIndex++;
    }

    /**
     * Returns a new list with one id per entry, in the same order, with duplicates kept.
     */
    public ArrayList<String> getArticleIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for(ArticleInfo a : articles) {
            ids.add(a.articleId);
        }
        return ids;
    }

    /**
     * The required fields are read with getString and getInt, which throw on a missing key or a
     * wrong type; any such failure is caught below and the whole parse returns null rather than a
     * partly filled record. parseSize asks for image dimensions as well.
     */
    public static ArticleInfo parseArticle(JSONObject data, boolean parseSize) {
        try {
            ArticleInfo a = new ArticleInfo();
            a.articleId = data.getString(ARTICLE_ID);
            a.uuid = data.getString(UID);
            a.uname = data.getString(UNAME);
            a.channel = data.getString(CHANNEL);
            a.summary = data.getString(SUMMARY);
            a.content = data.getString(CONTENT);
            a.imgNum = data.getInt(IMG_NUM);
            a.tagNum = data.getInt(TAG_NUM);
            a.time = data.getString(TIME);

            // When imgNum or tagNum is 0, the matching list stays the empty list built by
            // ArticleInfo, not null. IMG_LIST holds a string containing a JSON array, so it is
            // read as a string first and then parsed as an array.
            if (a.imgNum > 0) {
                JSONArray imglistArray = new JSONArray(data.getString(IMG_LIST));
                a.imgList = JsonUtils.toStringList(imglistArray);
                if (parseSize) {
                    try {
                        // SIZE is likewise a JSON array inside a string; its first two entries
                        // become width and height, so a size of ["640","480"] gives width 640 and
                        // height 480.
                        JSONArray sizeArray = new JSONArray(data.getString(SIZE));
                        ArrayList<String> sizeList = JsonUtils.toStringList(sizeArray);
                        a.width = Integer.parseInt(sizeList.get(0));
                        a.height = Integer.parseInt(sizeList.get(1));
                    } catch (Exception exception) {
                        a.width = 0;
                        a.height = 1;
                        exception.printStackTrace();
                    }
                }
            }
            if (a.tagNum > 0) {
                JSONArray taglistArray = new JSONArray(data.getString(TAG_LIST));
                a.tagList = JsonUtils.toStringList(taglistArray);
            }
            a.publishType = data.getInt(ArticleManager.PUBLISH_TYPE);
            // Only publish types 5 and 6 must carry a column title, article title and author name;
            // for other types these stay null.
            if (a.publishType == 5 || a.publishType == 6) {
                a.columnTitle = data.getString(ArticleManager.COLUMN_TITLE);
                a.articleTitle = data.getString(ArticleManager.ARTICLE_TITLE);
                a.authorName = data.getString(ArticleManager.AUTHOR_NAME);
            }
            a.commentNum = data.getInt(COMMENT_NUM);
            a.upNum = data.getInt(UP_NUM);
            a.shareNum = data.getInt(SHARE_NUM);
            a.collectNum = data.getInt(COLLECT_NUM);
            a.sex = data.getString(SEX);
            a.avatarId = data.getInt(AVATAR_ID);
            a.topicId = data.getInt(TOPIC_ID);
            a.topicTitle = data.getString(TOPIC_TITLE);
            a.vip = data.getInt(IS_VIP);
            // Province is required here, so an object without it makes the whole parse return
            // null.
            a.province = data.getString(ArticleManager.PROVINCE);

            return a;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the same steps as parseArticle, except that it reads IS_TOP and does not read IS_VIP
     * or PROVINCE. As a result vip stays 0 and province stays null, while a missing isTop makes
     * this method return null.
     */
    public static ArticleInfo parseArticleWithTop(JSONObject data, boolean parseSize) {
        try {
            ArticleInfo a = new ArticleInfo();
            a.articleId = data.getString(ARTICLE_ID);
            a.uuid = data.getString(UID);
            a.uname = data.getString(UNAME);
            a.channel = data.getString(CHANNEL);
            a.summary = data.getString(SUMMARY);
            a.content = data.getString(CONTENT);
            a.imgNum = data.getInt(IMG_NUM);
            a.tagNum = data.getInt(TAG_NUM);
            a.time = data.getString(TIME);

            if (a.imgNum > 0) {
                JSONArray imglistArray = new JSONArray(data.getString(IMG_LIST));
                a.imgList = JsonUtils.toStringList(imglistArray);
                if (parseSize) {
                    try {
                        JSONArray sizeArray = new JSONArray(data.getString(SIZE));
                        ArrayList<String> sizeList = JsonUtils.toStringList(sizeArray);
                        a.width = Integer.parseInt(sizeList.get(0));
                        a.height = Integer.parseInt(sizeList.get(1));
                    } catch (Exception exception) {
                        a.width = 0;
                        a.height = 1;
                        exception.printStackTrace();
                    }
                }
            }
            if (a.tagNum > 0) {
                JSONArray taglistArray = new JSONArray(data.getString(TAG_LIST));
                a.tagList = JsonUtils.toStringList(taglistArray);
            }
            a.publishType = data.getInt(ArticleManager.PUBLISH_TYPE);
            if (a.publishType == 5 || a.publishType == 6) {
                a.columnTitle = data.getString(ArticleManager.COLUMN_TITLE);
                a.articleTitle = data.getString(ArticleManager.ARTICLE_TITLE);
                a.authorName = data.getString(ArticleManager.AUTHOR_NAME);
            }
            a.commentNum = data.getInt(COMMENT_NUM);
            a.upNum = data.getInt(UP_NUM);
            a.shareNum = data.getInt(SHARE_NUM);
            a.collectNum = data.getInt(COLLECT_NUM);
            a.sex = data.getString(SEX);
            a.avatarId = data.getInt(AVATAR_ID);
            a.topicId = data.getInt(TOPIC_ID);
            a.topicTitle = data.getString(TOPIC_TITLE);
            a.isTop = data.getInt(IS_TOP);

            return a;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Plain serializable record of one parsed article; all fields are public and are set directly
     * by the parse methods.
     */
    public static class ArticleInfo implements Serializable {
        public String articleId;
        public String uuid;
        public String uname;
        public String channel;
        public String summary;
        public String content;
        public int imgNum;
        public int tagNum;
        public ArrayList<String> imgList;
        public ArrayList<String> tagList;
        public String time;
        public int commentNum;
        public int upNum;
        public int shareNum;
        public int collectNum;
        public String sex;
        /**
         * width and height are filled only when parseSize was true and the article has images;
         * otherwise they stay 0.
         */
        public int width;
        public int height;
        public int topicId;
        public String topicTitle;
        public int isTop;
        public int vip;
        public int avatarId;
        public String articleTitle;
        public String columnTitle;
        public String authorName;
        public int publishType;
        public String province;

        public ArticleInfo() {
            this.imgList = new ArrayList<String>();
            this.tagList = new ArrayList<String>();
        }
    }
}
