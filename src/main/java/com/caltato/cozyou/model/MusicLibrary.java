/*
 * Keeps one shared, thread-safe map of MusicInfo records, together with the JSON key names for
 * music entries and the article fields they carry. Nothing here fills or reads the map.
 */
package com.caltato.cozyou.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MusicLibrary {
    public static final String TITLE = "title";
    public static final String MID = "mid";
    public static final String MP3_URL = "mp3_url";
    public static final String GENDER = "gender";
    public static final String DURATION = "duration";
    public static final String ALBUM = "album";
    public static final String ARTIST = "artist";

    public static final String ARTICLE_ID = "articleid";
    public static final String UID = "uid";
    public static final String UNAME = "uname";
    public static final String CONTENT = "content";
    public static final String TIME = "time";

    public static final String IMG_NUM = "imgnum";
    public static final String IMG_LIST = "imglist";
    public static final String COMMENT_NUM = "commentnum";
    public static final String UP_NUM = "upnum";
    public static final String SHARE_NUM = "sharenum";
    public static final String COLLECT_NUM = "collectnum";
    public static final String AVATAR_ID = "avatarId";

    public static final String IS_VIP = "is_vip";

    /**
     * The constructor is private, so this eager instance is the only one, and getInstance always
     * returns it.
     */
    private static MusicLibrary instance = new MusicLibrary();
    /**
     * A ConcurrentHashMap, so entries can be added and read from several threads without extra
     * locking; it rejects null keys and values.
     */
    public ConcurrentMap<String, MusicInfo> musicMap = new ConcurrentHashMap<String, MusicInfo>();

    private MusicLibrary() {
    }

    public static MusicLibrary getInstance() {
        return instance;
    }

    /**
     * Serializable holder that pairs article fields with track fields; imgList starts empty rather
     * than null, and other fields default to null or 0.
     */
    public static class MusicInfo implements Serializable {
        public String articleId;
        public String uuid;
        public String uname;
        public String time;
        public String content;
        public int imgNum;
        public ArrayList<String> imgList = new ArrayList<String>();
        public int commentNum;
        public int upNum;
        public int shareNum;
        public int collectNum;

        public String title;
        public String mid;
        public String mp3Url;
        public long duration;
        public String albumUrl;
        public String artistUrl;

        public String url;
        public int avatarId;

        public int vip;
    }
}
