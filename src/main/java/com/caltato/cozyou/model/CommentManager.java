/*
 * Keeps a shared list of comments and the cursor used to page through them, plus the JSON key
 * names that comment data is read by. CommentInfo is a plain holder, and nothing here parses or
 * loads comments.
 */
package com.caltato.cozyou.model;

import java.util.ArrayList;
import java.util.List;

public class CommentManager {
    private static final String ARTICLE_STATE = "article_state";
    private static final String LATEST_ID = "latestid";
    public static final String ARTICLE_ID = "articleid";
    public static final String UID = "uid";
    public static final String UNAME = "uname";
    public static final String CHANNEL = "channel";
    public static final String CONTENT = "content";
    public static final String TIME = "time";

    public static final String COMMENT_NUM = "commentnum";
    public static final String UP_NUM = "upnum";
    public static final String SHARE_NUM = "sharenum";
    public static final String COLLECT_NUM = "collectnum";
    public static final String SEX = "sex";
    public static final String AVATAR_ID = "avatarId";

    public static final String COMMENT_ID = "commentid";
    public static final String BASE_COMMENT_ID = "baseCommentId";
    public static final String BASE_USER_NAME = "baseUserName";

    /**
     * Created eagerly and returned as is by getInstance; the public constructor can still make
     * instances that do not share list and cursor.
     */
    private static CommentManager instance = new CommentManager();
    public List<CommentInfo> list = new ArrayList<CommentInfo>();
    /**
     * Public as well as exposed through the getter and setter, and starts at "0".
     */
    public String cursor = "0";

    public CommentManager() {
    }

    public static CommentManager getInstance() {
        return instance;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    /**
     * Public fields with no constructor or checks; strings default to null and counts to 0.
     */
    public static class CommentInfo {
        public String articleId;
        public String uuid;
        public String uname;
        public String content;
        public String baseCommentId;
        public String baseUserName;
        public String time;
        public int commentNum;
        public int upNum;
        public int shareNum;
        public int collectNum;
        public String replyTo;
        public String replyUser;
        /**
         * Starts false for every new comment.
         */
        public boolean liked = false;

        public int avatarId;
    }
}
