/*
 * Shared holder for a list of Comment records and a base comment id, reached through the single
 * instance from getInstance. The string constants are JSON keys that match the Comment fields.
 * Nothing here parses JSON or loads data; callers fill the list and set the base id themselves.
 */
package app.net;

import java.util.ArrayList;
import java.util.List;

public class CommentStore {

    public static final String ARTICLE_ID = "articleid";
    public static final String COMMENT_ID = "commentid";
    public static final String UID = "uid";
    public static final String UNAME = "uname";
    public static final String SEX = "sex";
    public static final String CHANNEL = "channel";
    public static final String CONTENT = "content";
    public static final String TIME = "time";
    public static final String COMMENT_NUM = "commentnum";
    public static final String UP_NUM = "upnum";
    public static final String SHARE_NUM = "sharenum";
    public static final String COLLECT_NUM = "collectnum";
    public static final String BASE_COMMENT_ID = "baseCommentId";
    public static final String BASE_USER_NAME = "baseUserName";
    public static final String AVATAR_ID = "avatarId";
    public static final String AVATAR_RING = "avatar_ring";

    /**
     * Created eagerly, so getInstance never returns null; the public constructor still allows
     * separate stores.
     */
    private static CommentStore INSTANCE = new CommentStore();
    private static final String ARTICLE_STATE = "article_state";
    private static final String LATEST_ID = "latestid";

    public List<Comment> comments;
    /**
     * Starts at "0" until setBaseCommentId replaces it; the public field and the getter and setter
     * all read and write the same value.
     */
    public String baseCommentId;

    public static class Comment {
        public String articleId;
        public String commentId;
        /**
         * userId and userName hold the values of the UID and UNAME keys.
         */
        public String userId;
        public String userName;
        public String sex;
        public String channel;
        public String content;
        public String time;
        public int commentNum;
        public int upNum;
        public int shareNum;
        public int collectNum;
        public String baseUserName;
        public int avatarId;
        public int avatarRing;
        /**
         * Client-side like flag that is false for every new Comment; nothing in this class sets it
         * from server data.
         */
        public boolean liked;

        public Comment() {
           liked = false;
        }
    }

    public CommentStore() {
        comments = new ArrayList<>();
        baseCommentId = "0";
    }

    public static CommentStore getInstance() {
        return INSTANCE;
    }

    public String getBaseCommentId() {
        return baseCommentId;
    }

    public void setBaseCommentId(String baseCommentId) {
        this.baseCommentId = baseCommentId;
    }

}
